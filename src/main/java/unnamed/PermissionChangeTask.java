/*
 * A runnable that calls HostCameraManager.updateAllowed each time it runs; the kind byte is stored
 * but run never reads it, so every kind does the same work.
 */
package unnamed;

import com.dalbelix.app.hardware.camera.HostCameraManager;

/** After a camera app-op change: re-evaluates whether the guest may use the camera. */
public final class PermissionChangeTask implements Runnable {
    public final HostCameraManager manager;
    public final byte kind;

    public PermissionChangeTask(HostCameraManager manager, byte kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public final void run() {
        manager.updateAllowed();
    }
}
