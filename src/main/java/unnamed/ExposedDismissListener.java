/*
 * Dropdown dismiss handler. It records the time the dropdown closed in the shared delegate and
 * clears the icon's open state.
 */
package unnamed;

import android.os.SystemClock;
import android.widget.AutoCompleteTextView;

/** The dropdown closing marks the moment (so the closing tap is not taken as a new open) and unchecks the icon. */
public final class ExposedDismissListener implements AutoCompleteTextView.OnDismissListener {
    public final ExposedDropdownEndIconDelegate delegate;

    public ExposedDismissListener(ExposedDropdownEndIconDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onDismiss() {
        // Sets ignoreTouch together with the time, so an ACTION_UP that arrives within 300 ms of
        // this close finds the flag still set.
        delegate.ignoreTouch = true;
        delegate.lastTouchTime = SystemClock.uptimeMillis();
        // Changes only the icon's state; the dropdown itself has already closed.
        delegate.setDropdownOpen(false);
    }
}
