/*
 * Touch handler for the dropdown text field. On each finger lift it toggles the dropdown through
 * the delegate. It shares ignoreTouch and lastTouchTime with the dismiss listener, so a lift that
 * comes right after a close is seen as part of it.
 */
package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** A tap on the dropdown text field opens or closes the dropdown. */
public final class ExposedTouchListener implements View.OnTouchListener {
    public final ExposedDropdownEndIconDelegate delegate;

    public ExposedTouchListener(ExposedDropdownEndIconDelegate delegate, byte kind) {
        this.delegate = delegate;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only the lift of a tap acts; down and move events pass through untouched.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            long sinceDismiss = SystemClock.uptimeMillis() - delegate.lastTouchTime;
            // The flag is cleared when more than 300 ms have passed since the last dismissal or
            // tap, or when the clock reads earlier than that time. A lift 120 ms after a close
            // leaves it set for toggleDropdown to see.
            if (sinceDismiss < 0 || sinceDismiss > 300) {
                delegate.ignoreTouch = false;
            }
            delegate.toggleDropdown();
            // Marks this tap as the latest one, so a second lift within 300 ms also sees
            // ignoreTouch set.
            delegate.ignoreTouch = true;
            delegate.lastTouchTime = SystemClock.uptimeMillis();
        }
        // Returning false leaves the event to the text field's own handling.
        return false;
    }
}
