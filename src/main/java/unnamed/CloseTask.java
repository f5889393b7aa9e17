/*
 * A Runnable that closes the manager's current camera session if it still belongs to the given
 * request.
 */
package unnamed;

import com.dalbelix.app.hardware.camera.HostCameraManager;

/** Closes the camera session of one request (kind 0: asked by native, kind 1: its command timed out). */
public final class CloseTask implements Runnable {
    public final HostCameraManager manager;
    public final long requestId;
    public final byte kind;

    public CloseTask(HostCameraManager manager, long requestId, byte kind) {
        this.manager = manager;
        this.requestId = requestId;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Read once into a local so that the null check, the id check and close all act on the
        // same session object.
        CaptureController session = manager.session;
        // The request id check makes a late task a no-op once its session is cleared or replaced,
        // so it never closes a newer session.
        if (session != null && session.requestId == requestId) {
            session.close();
        }
    }
}
