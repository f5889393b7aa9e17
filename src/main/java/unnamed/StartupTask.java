/*
 * Runs one of three startup actions, chosen by mode, for a session id and a context. Mode 0 posts
 * a HostServiceStarter, built with mode 1 and the application context, to HostLocationManager's
 * main handler. Mode 1 posts a RuntimeTask to HostAudioManager's main handler. Any other value
 * creates a HostCameraManager on the spot, publishes it as the static instance and sets it up.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

import com.dalbelix.app.hardware.audio.HostAudioManager;
import com.dalbelix.app.hardware.camera.HostCameraManager;
import com.dalbelix.app.hardware.location.HostLocationManager;

public final class StartupTask {
    public final byte mode;
    public final Context context;
    public final long sessionId;

    public StartupTask(byte mode, long sessionId, Context context) {
        this.mode = mode;
        this.context = context;
        this.sessionId = sessionId;
    }

    public final void run() {
        long t = this.sessionId;
        Context c = this.context;
        // Any mode other than 0 or 1, negative bytes included, takes the camera branch.
        switch (mode) {
            case 0 -> {
                Context applicationContext = c.getApplicationContext();
                HostLocationManager.mainHandler.post(new HostServiceStarter((byte) 1, t, applicationContext));
            }
            case 1 -> {
                // The cast throws ClassCastException if the application context is not an
                // Application.
                Application applicationContext = (Application) c.getApplicationContext();
                HostAudioManager.mainHandler.post(new RuntimeTask(t, applicationContext));
            }
            default -> {
                HostCameraManager manager = new HostCameraManager(c, t);
                // The instance is published before its receivers are registered, so during setup
                // it is visible in a partly set-up state.
                HostCameraManager.instance = manager;
                // Only a RuntimeException is caught. It is rethrown unchanged after release, so
                // the caller still sees the failure.
                try {
                    manager.registerReceivers();
                    manager.updateAllowed();
                    HostCameraManager.startDalbelixService(c);
                    // One of two decoded values is recorded, depending on whether the manager's
                    // cameraManager is null.
                    SessionLogger.recordValue(t,
                            StringDecoder.decode(new byte[]{}, ""),
                            manager.cameraManager == null
                                    ? StringDecoder.decode(new byte[]{}, "")
                                    : StringDecoder.decode(new byte[]{}, ""));
                } catch (RuntimeException e) {
                    // Clean up the camera manager before passing the failure on
                    HostCameraManager.release();
                    throw e;
                }
            }
        }
    }
}
