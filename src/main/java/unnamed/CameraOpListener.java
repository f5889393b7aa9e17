/*
 * Listens for app-op changes and, when the changed op equals a decoded op name and the camera
 * manager is not released, posts a permission-change task to the manager's handler.
 */
package unnamed;

import android.app.AppOpsManager;

import com.dalbelix.app.hardware.camera.HostCameraManager;

public final class CameraOpListener implements AppOpsManager.OnOpChangedListener {

    public final HostCameraManager manager;

    public CameraOpListener(HostCameraManager manager) {
        this.manager = manager;
    }

    @Override
    public void onOpChanged(String op, String packageName) {
        final HostCameraManager m = manager;
        if (StringDecoder.decode(new byte[] {}, "").equals(op) && !m.released) {
            m.handler.post(new PermissionChangeTask(m, (byte)1));
        }
    }
}
