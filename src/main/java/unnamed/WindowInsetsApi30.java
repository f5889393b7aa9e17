/*
 * Passes the insets to the view's onApplyWindowInsets and returns whatever insets that call
 * produces.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

/** Insets application on API 30 and later. */
public final class WindowInsetsApi30 {
    public static WindowInsets applyWindowInsets(View view, WindowInsets insets) {
        return view.onApplyWindowInsets(insets);
    }
}
