/*
 * Wraps CameraDevice.close() in a Runnable so the close can be posted to a thread or handler.
 */
package unnamed;

import android.hardware.camera2.CameraDevice;

/** Closes one opened camera device. */
public final class DeviceCloseTask implements Runnable {
    public final CameraDevice device;
    public final byte kind;

    public DeviceCloseTask(CameraDevice device, byte kind) {
        this.device = device;
        this.kind = kind;
    }

    @Override
    public final void run() {
        device.close();
    }
}
