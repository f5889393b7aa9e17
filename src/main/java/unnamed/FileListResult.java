/*
 * Holds two values whose meaning depends on kind. For kind 12 they are the blocking and warning
 * checks of a launch-check report. For kind 22 they are an inset callback and the view's starting
 * padding.
 */
package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Two values of one kind. Kind 12: the launch-check report, the checks that stop a VM start and those that only warn.
 * Kind 22: a view's insets listener, the callback and the padding the view had before any insets, handed a fresh
 * copy of that padding each time.
 */
public final class FileListResult implements OnApplyWindowInsetsListener {
    public final Object blocking;
    public final Object warnings;
    public final byte kind;

    public FileListResult(Object blocking, Object warnings, byte kind) {
        this.blocking = blocking;
        this.warnings = warnings;
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Expects the kind-22 layout: blocking must be an InsetsCallback and warnings a
        // PaddingInsets, or the casts throw ClassCastException.
        PaddingInsets initial = (PaddingInsets) warnings;
        // A fresh copy is made each time, so the callback can change the padding freely and the
        // stored starting padding stays the same for the next insets pass.
        PaddingInsets padding = new PaddingInsets();
        padding.start = initial.start;
        padding.top = initial.top;
        padding.end = initial.end;
        padding.bottom = initial.bottom;
        return ((InsetsCallback) blocking).applyInsetPadding(view, insets, padding);
    }
}
