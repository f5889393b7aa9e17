/*
 * Static forwarders to AppCompat's ThemeUtils that read colours from a Context's theme, plus fixed
 * state arrays for building tint ColorStateLists. The negative attribute in stateSetA means "this
 * state is absent", so it matches views that are not enabled. The empty stateSetD matches every
 * state, so it must be the last entry of a list, because ColorStateList uses the first entry that
 * matches.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.appcompat.widget.ThemeUtils;

/** Theme colour look-ups and the state sets of AppCompat's tint tables (androidx.appcompat.widget.ThemeUtils). */
public final class ThemeAttrs {
    /** Disabled. */
    public static final int[] stateSetA = {-android.R.attr.state_enabled};
    /** Pressed. */
    public static final int[] stateSetB = {android.R.attr.state_pressed};
    /** Focused. */
    public static final int[] stateSetC = {android.R.attr.state_focused};
    /** Empty (default). */
    public static final int[] stateSetD = new int[0];
    /** Checked. */
    public static final int[] stateSetE = {android.R.attr.state_checked};

    private ThemeAttrs() {
    }

    /**
     * Returns a single colour for the attribute, taken from the context's current theme.
     */
    public static int resolveColor(Context context, int attr) {
        return ThemeUtils.getThemeAttrColor(context, attr);
    }

    /** The attribute's colour as shown disabled. */
    public static int resolveColorAttr(Context context, int attr) {
        return ThemeUtils.getDisabledThemeAttrColor(context, attr);
    }

    /**
     * Returns the attribute's whole state list instead of one colour, so that the pressed and
     * disabled variants are kept.
     */
    public static ColorStateList resolveColorStateList(Context context, int attr) {
        return ThemeUtils.getThemeAttrColorStateList(context, attr);
    }

    /** Checks that the view's context has an AppCompat theme. */
    public static void apply(View view, Context context) {
        ThemeUtils.checkAppCompatTheme(view, context);
    }
}
