/*
 * Keeps DisplayActivity's surface state in step with the SurfaceHolder lifecycle. Creation marks
 * the surface ready and attaches it. A format or size change cancels any gesture in progress and
 * attaches the surface again. Destruction clears the ready flag, cancels the gesture and detaches
 * the activity from its guest.
 */
package unnamed;

import android.view.SurfaceHolder;

import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.runtime.DisplayBridge;

/** Follows the guest surface: hands it to the display bridge while it exists, takes it back when it goes. */
public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final DisplayActivity activity;

    public SurfaceCallback(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        activity.surfaceReady = true;
        activity.attachDisplaySurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A gesture that began on the old surface is cancelled before the new surface is attached.
        activity.touchTracker.reset();
        activity.attachDisplaySurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        DisplayActivity activity = this.activity;
        activity.surfaceReady = false;
        activity.touchTracker.reset();
        // The detach uses the guest id recorded at attach time, and the id is then reset to 0 so
        // that no later call names the old guest.
        DisplayBridge.detachActivity(activity.attachedGuestId, activity);
        activity.attachedGuestId = 0;
    }
}
