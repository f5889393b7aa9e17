/*
 * Bundles a service, its start id and a mode so they can be posted as one task after a stop.
 */
package unnamed;

import android.app.Service;

/** Run on the main thread when a stop request has finished: mode 1 ends the service's start request. */
public final class StopListener implements Runnable {
    public final Service service;
    public final int startId;
    public final byte mode;

    public StopListener(Service service, int startId, byte mode) {
        this.service = service;
        this.startId = startId;
        this.mode = mode;
    }

    @Override
    public void run() {
        // stopSelfResult stops the service only when startId is its most recent start request;
        // every other mode does nothing.
        if (mode == 1) {
            service.stopSelfResult(startId);
        }
    }
}
