/*
 * Reads textColor from the given style through a one-entry attribute array, so index 0 is
 * textColor. When the style has no text colour, opaque black 0xFF000000 is used.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

/** The colour a badge takes from its text appearance style when none is set: the style's text colour. */
public final class BadgeColorPalette {
    public final ColorStateList backgroundColor;

    public BadgeColorPalette(Context context, int textAppearanceRes) {
        TypedArray a = context.obtainStyledAttributes(textAppearanceRes, new int[]{android.R.attr.textColor});
        ColorStateList color = a.getColorStateList(0);
        // Recycled after the colour is taken; the ColorStateList object stays valid after
        // recycling.
        a.recycle();
        this.backgroundColor = color != null ? color : ColorStateList.valueOf(0xFF000000);
    }
}
