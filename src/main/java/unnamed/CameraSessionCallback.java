/*
 * Handles the outcome of configuring a camera capture session for its CaptureController. A failed
 * configuration closes the session through the manager's runSafely and fails the controller with
 * -22. A successful one is kept only if the controller can still capture and its result future is
 * not done; otherwise the session and the controller are both closed.
 */
package unnamed;

import android.hardware.camera2.CameraCaptureSession;

import com.dalbelix.app.hardware.camera.HostCameraManager;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

    public final class CameraSessionCallback extends CameraCaptureSession.StateCallback {

        public final CaptureController owner;

        public CameraSessionCallback(CaptureController owner) {
            this.owner = owner;
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            CaptureController controller = this.owner;
            HostCameraManager cameraManager = controller.manager;
            String task = StringDecoder.decode(new byte[]{}, "");
            // A null session throws here, before the close task is built.
            Objects.requireNonNull(session);
            SessionCloseTask sessionCloseTask = new SessionCloseTask(session, (byte) 1);
            cameraManager.runSafely(task, sessionCloseTask);
            controller.fail(-22);
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            CaptureController controller = this.owner;
            CompletableFuture task = controller.resultFuture;
            if (!controller.canCapture() || task.isDone()) {
                // The session is no longer wanted, so close it.
                HostCameraManager cameraManager = controller.manager;
                String task2 = StringDecoder.decode(new byte[]{}, "");
                Objects.requireNonNull(session);
                SessionCloseTask sessionCloseTask = new SessionCloseTask(session, (byte) 1);
                cameraManager.runSafely(task2, sessionCloseTask);
                controller.close();
                return;
            }
            // The session is stored before the future completes, so code run on completion finds
            // it set.
            controller.captureSession = session;
            task.complete(0);
        }
    }
