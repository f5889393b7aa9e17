/*
 * Forwards touches on the display view to DisplayBridge after scaling view coordinates into guest
 * pixels. Every forwarded event also passes through the activity's TouchGestureTracker, so that a
 * half-finished gesture can be cancelled later. The method always returns true, so the view
 * consumes every event.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.runtime.DisplayBridge;

/** Sends touches on the guest display to the guest, in guest pixels, once the guest screen is ready. */
public final class TouchListener implements View.OnTouchListener {
    public final DisplayActivity activity;
    public final byte kind;

    public TouchListener(DisplayActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        DisplayActivity activity = this.activity;
        StatusRecord session = RuntimeManager.getInstance(activity).activeLaunch;
        int width = view.getWidth();
        int height = view.getHeight();
        // Touches are dropped, and any tracked gesture is cancelled, in three cases: no launch is
        // active, readyGuestId differs from that launch's timestamp, or the view has no size yet
        // (the scaling below divides by the view size).
        if (session == null || activity.readyGuestId != session.timestamp || width <= 0 || height <= 0) {
            activity.touchTracker.reset();
            return true;
        }
        int count = event.getPointerCount();
        int[] positions = new int[count * 2];
        float[] pressures = new float[count];
        for (int i = 0; i < count; i++) {
            // Scale first, then clamp. With a view 1080 wide and a guest 720 wide, x = 540 maps to
            // 360. A point past the right edge clamps to 719, and a negative one clamps to 0.
            positions[i * 2] = Math.max(0, Math.min(session.width - 1, (int) (event.getX(i) * session.width / width)));
            positions[i * 2 + 1] = Math.max(0, Math.min(session.height - 1, (int) (event.getY(i) * session.height / height)));
            pressures[i] = event.getPressure(i);
        }
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);
        // Only the acting pointer's id is tracked, while the position and pressure arrays carry
        // every pointer in event order.
        activity.touchTracker.track(action, pointerId, session.timestamp);
        DisplayBridge.touch(action, index, pointerId, positions, pressures, session.timestamp, event.getEventTime());
        return true;
    }
}
