/*
 * Thin holder around platform WindowInsets. Both wrap and toWindowInsets pass the same object
 * through without copying it.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

/** Window insets as handed between views, wrapping the platform insets. */
public final class InsetsWrapper {
    public final WindowInsets insets;

    public InsetsWrapper(WindowInsets insets) {
        this.insets = insets;
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }

    public static InsetsWrapper wrap(WindowInsets insets, View view) {
        return new InsetsWrapper(insets);
    }
}
