/*
 * Hands the insets to the view's own onApplyWindowInsets and returns the insets the view gives
 * back.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

/** Insets application before API 30. */
public final class WindowInsetsApi21 {
    public static WindowInsets applyWindowInsets(View view, WindowInsets insets) {
        return view.onApplyWindowInsets(insets);
    }
}
