/*
 * Strategy for turning window insets into view padding.
 */
package unnamed;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

/** Applies window insets to a view, given the padding the view had before any insets. */
public interface InsetsCallback {
    WindowInsetsCompat applyInsetPadding(View view, WindowInsetsCompat insets, PaddingInsets initialPadding);
}
