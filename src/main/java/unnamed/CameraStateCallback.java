/*
 * Handles camera2 device lifecycle callbacks for a CaptureController, clearing its cameraOpened
 * flag first in every callback. An opened device either starts a capture session or is closed at
 * once. Errors and disconnects close the device through the manager and report a negative failure
 * code, while onClosed releases the readers and completes the close future.
 */
package unnamed;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;

public final class CameraStateCallback extends CameraDevice.StateCallback {
    public final CaptureController owner;

    public CameraStateCallback(CaptureController captureController) {
        this.owner = captureController;
    }

    @Override
    public final void onOpened(CameraDevice cameraDevice) {
        CaptureController captureController = this.owner;
        captureController.cameraOpened = false;
        // If the controller can no longer capture, or its result future is already done, the
        // device is closed at once and never stored, so no session is created.
        if (!captureController.canCapture() || captureController.resultFuture.isDone()) {
            captureController.manager.runSafely(StringDecoder.decode(new byte[0], ""), new DeviceCloseTask(cameraDevice, (byte) 1));
            return;
        }
        captureController.cameraDevice = cameraDevice;
        try {
            captureController.createSession();
        } catch (CameraAccessException | RuntimeException unused) {
            captureController.fail(-5);
        }
    }

    @Override
    public final void onError(CameraDevice cameraDevice, int error) {
        CaptureController captureController = this.owner;
        captureController.cameraOpened = false;
        captureController.manager.runSafely(StringDecoder.decode(new byte[0], ""), new DeviceCloseTask(cameraDevice, (byte) 1));
        // Failure codes: ERROR_CAMERA_DISABLED gives -13, ERROR_CAMERA_IN_USE or
        // ERROR_MAX_CAMERAS_IN_USE gives -16, and any other error gives -5.
        captureController.fail(error == ERROR_CAMERA_DISABLED ? -13 : (error == ERROR_CAMERA_IN_USE || error == ERROR_MAX_CAMERAS_IN_USE) ? -16 : -5);
    }

    @Override
    public final void onClosed(CameraDevice cameraDevice) {
        CaptureController captureController = this.owner;
        captureController.cameraOpened = false;
        // Readers are closed before the close future completes, so anything waiting on that future
        // sees them already released.
        captureController.closeReaders();
        captureController.closeFuture.complete(null);
    }

    @Override
    public final void onDisconnected(CameraDevice cameraDevice) {
        CaptureController captureController = this.owner;
        captureController.cameraOpened = false;
        captureController.manager.runSafely(StringDecoder.decode(new byte[0], ""), new DeviceCloseTask(cameraDevice, (byte) 1));
        captureController.fail(-5);
    }
}
