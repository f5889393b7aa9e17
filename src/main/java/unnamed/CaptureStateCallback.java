/*
 * Copies the AF, AE and AWB states from each completed result into the shared CaptureController
 * and sends its pending still request once those states allow it. The callback keeps no state of
 * its own. Everything it reads and writes lives on the controller, and once
 * controller.canCapture() is false it does nothing.
 */
package unnamed;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.SystemClock;

/**
 * {@link CameraCaptureSession.CaptureCallback} that tracks 3A state updates (AF, AE, AWB) from
 * {@link TotalCaptureResult}s. Once a still capture is pending, at least 100 ms have elapsed
 * since the controller's start time and the required 3A states have settled, it triggers
 * {@link CaptureController#submitPendingStill()}.
 *
 * If a request tagged with a {@link Long} fails, {@link CaptureController#fail(int)} is called.
 */
public final class CaptureStateCallback
    extends CameraCaptureSession.CaptureCallback
{
    /**
     * Controller whose 3A fields this callback overwrites on every completed result.
     */
    public final CaptureController controller;

    public CaptureStateCallback(
        final CaptureController owner )
    {
        super();
        controller = owner;
    }

    @Override
    public final void
    onCaptureCompleted(
        final CameraCaptureSession session,
        final CaptureRequest request,
        final TotalCaptureResult result )
    {
        final CaptureController self = controller;
        // A result that arrives after capturing has stopped cannot change the 3A fields or
        // resubmit a still.
        if ( !self.canCapture() ) {
            return;
        }
        try {
            final Integer af = result.get( CaptureResult.CONTROL_AF_STATE );
            // A missing key is stored as 0, which is the INACTIVE value for each of these three
            // controls.
            self.afState = af == null ? 0 : af.intValue();
            final Integer ae = result.get( CaptureResult.CONTROL_AE_STATE );
            self.aeState = ae == null ? 0 : ae.intValue();
            final Integer awb = result.get( CaptureResult.CONTROL_AWB_STATE );
            self.awbState = awb == null ? 0 : awb.intValue();
            // The states are recorded before this check. Submission waits for a pending builder
            // and a 100 ms grace period: with a start at 1000 ms, a result at 1080 ms returns here
            // and one at 1100 ms goes on.
            if ( self.pendingStillBuilder == null || SystemClock.uptimeMillis() -
                self.captureStartMillis < 100L ) {
                return;
            }
            // Focus counts as ready once it has locked, whether or not it succeeded. The AWB state
            // never gates submission here.
            final boolean afReady = !self.afTriggerNeeded ||
            self.afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || self.afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
            final boolean aeReady = !self.aePrecaptureNeeded ||
                self.aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED || self.aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
                self.aeState == CaptureResult.CONTROL_AE_STATE_LOCKED;
            if ( afReady && aeReady ) {
                self.submitPendingStill();
            }
        } catch ( RuntimeException failure ) {
            SessionLogger.recordError( self.manager.nativeHandle,
                StringDecoder.decode( new byte[] {}, "" ), failure );
            // This is checked again because submitPendingStill may have ended the capture before
            // throwing.
            if ( self.canCapture() ) {
                self.fail( -5 );
            }
        }
    }

    @Override
    public final void
    onCaptureFailed(
        final CameraCaptureSession session,
        final CaptureRequest request,
        final CaptureFailure failure )
    {
        final CaptureController self = controller;
        if ( self.canCapture() && request.getTag() instanceof Long ) {
            self.fail( -5 );
        }
    }
}
