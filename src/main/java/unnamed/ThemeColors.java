/*
 * Turns a resolved TypedValue into a ColorStateList.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/** The colour a resolved theme attribute stands for, as a state list. */
public final class ThemeColors {
    private ThemeColors() {
    }

    public static ColorStateList getColorStateList(Context context, TypedValue value) {
        // A non-zero resourceId means the attribute points to a colour resource, which may itself
        // be a state list, so it is loaded through ContextCompat. Otherwise data holds a literal
        // colour, which is wrapped as a single-colour list.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId);
        }
        return ColorStateList.valueOf(value.data);
    }
}
