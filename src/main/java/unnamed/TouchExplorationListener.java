/*
 * Reacts when touch exploration is switched on or off by changing whether the dropdown's end icon
 * is reported to accessibility services.
 */
package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityManager;

/** With touch exploration on, the end icon of a non-editable dropdown is hidden from accessibility. */
public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final ExposedDropdownEndIconDelegate delegate;

    public TouchExplorationListener(ExposedDropdownEndIconDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onTouchExplorationStateChanged(boolean enabled) {
        // Acts only when a text view is attached and the dropdown is not usable; otherwise the
        // icon's setting is left alone. Turning exploration on hides the icon, and turning it off
        // makes the icon important again.
        if (delegate.autoCompleteTextView != null && !ExposedDropdownEndIconDelegate.isDropdownUsable(delegate.autoCompleteTextView)) {
            delegate.endIconView.setImportantForAccessibility(enabled
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_NO : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }
}
