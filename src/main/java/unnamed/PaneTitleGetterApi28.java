/*
 * Reads the pane title the platform keeps itself; callers must be on API 28 or later.
 */
package unnamed;

import android.view.View;

/** Accessibility pane title as kept by the platform from API 28. */
public final class PaneTitleGetterApi28 {
    public static CharSequence getPaneTitle(View view) {
        return view.getAccessibilityPaneTitle();
    }
}
