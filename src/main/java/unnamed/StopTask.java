/*
 * Runs on the camera handler thread and reads the manager's session once per run.
 */
package unnamed;

import com.dalbelix.app.hardware.camera.HostCameraManager;

/**
 * Camera-thread stop steps. Kind 0: final release, closes the current session and ends the camera
 * thread. Kind 2: closes the current session once the camera is no longer allowed.
 */
public final class StopTask implements Runnable {
    public final HostCameraManager manager;
    public final byte kind;

    public StopTask(HostCameraManager manager, byte kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CaptureController session = manager.session;
        // Any kind other than 0 is the allowed check below.
        if (kind == 0) {
            if (session != null) {
                session.close();
            }
            // quitSafely lets messages that are already due finish before the thread exits, so a
            // close queued earlier still runs.
            manager.handlerThread.quitSafely();
            return;
        }
        if (!manager.allowed && session != null) {
            session.close();
        }
    }
}
