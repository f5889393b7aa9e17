/*
 * Redraws the end icon on each focus change and resets the dropdown state when focus leaves.
 */
package unnamed;

import android.view.View;

/** Focus listener of the exposed-dropdown text field: losing focus closes the dropdown state. */
public final class DropdownFocusListener implements View.OnFocusChangeListener {
    public final ExposedDropdownEndIconDelegate delegate;

    public DropdownFocusListener(ExposedDropdownEndIconDelegate delegate, byte kind) {
        this.delegate = delegate;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Redrawing first lets the icon reflect both gaining and losing focus; ignoreTouch is
        // cleared only on loss, after the dropdown is marked closed.
        delegate.onToggled();
        if (!hasFocus) {
            delegate.setDropdownOpen(false);
            delegate.ignoreTouch = false;
        }
    }
}
