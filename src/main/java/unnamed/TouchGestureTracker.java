/*
 * Records touch state already sent to the guest, so that an unfinished gesture can be cancelled
 * later. TouchListener calls track for every event it forwards. reset is called on surface changes
 * and other interruptions, and sends a single ACTION_CANCEL to the scene that was touched last.
 */
package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.dalbelix.app.runtime.DisplayBridge;

/** The touch gesture in progress on the guest display: which pointers are down, on which guest. */
public final class TouchGestureTracker {
    public long scene;
    public int downPointers;

    /** A touch went to the guest: keeps which pointers stay down. */
    public final void track(int action, int pointerId, long scene) {
        this.scene = scene;
        // One bit per pointer id. Ids outside 0..31 do not fit the int mask and map to 0, so they
        // never set or clear a bit. For example, pointer 2 going down sets mask 0b100.
        int bit = pointerId >= 0 && pointerId < 32 ? 1 << pointerId : 0;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                downPointers |= bit;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last pointer lifting, or a cancel, ends the gesture, so every bit is cleared
                // at once.
                downPointers = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                downPointers &= ~bit;
                break;
            default:
                break;
        }
    }

    /** Cancels a gesture still in progress (the display changed, lost focus or stopped taking input). */
    public final void reset() {
        // With no pointer down there is nothing to cancel, so repeated resets send nothing.
        if (downPointers == 0) {
            return;
        }
        downPointers = 0;
        // The cancel carries no pointers and the current uptime, and goes to the scene stored by
        // the last call to track.
        DisplayBridge.touch(MotionEvent.ACTION_CANCEL, 0, 0, new int[0], new float[0], scene, SystemClock.uptimeMillis());
    }

    /** Input stops while a mandatory update is shown. */
    public final void shutdown() {
        reset();
    }
}
