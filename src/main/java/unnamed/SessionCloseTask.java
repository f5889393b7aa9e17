/*
 * Closes the captured camera session when run, so that the close can be posted to a thread as a
 * task.
 */
package unnamed;

import android.hardware.camera2.CameraCaptureSession;

/** Closes one camera capture session. */
public final class SessionCloseTask implements Runnable {
    public final CameraCaptureSession session;
    public final byte kind;

    public SessionCloseTask(CameraCaptureSession session, byte kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public final void run() {
        session.close();
    }
}
