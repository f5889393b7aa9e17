/*
 * Text view that, after applying a text appearance, also applies a line height read from that
 * appearance's style, unless the theme turns this off.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.dalbelix.app.x86_64.R;

public final class LineHeightTextView extends PrefixTextView {
    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTextAppearance(Context context, int resourceValue) {
        super.setTextAppearance(context, resourceValue);
        // The theme attribute defaults to true, so line height is applied when the theme does not
        // set it.
        if (!AppResources.getBooleanThemeAttr(context.getTheme(), R.attr.textAppearanceLineHeightEnabled, true)) return;
        final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(resourceValue, AttrSet.LINE_HEIGHT_ATTRS);
        Context viewContext = getContext();
        // Use the first of these attribute indices that yields a line height
        int[] indices = {2, 4};
        int n = -1;
        int i = 0;
        // The loop stops at the first index giving a non-negative size. If both indices give -1, n
        // stays -1 and the line height is left unchanged.
        while (i < 2 && n < 0) {
            n = AppResources.getDimensionPixelSizeCompat(viewContext, obtainStyledAttributes, indices[i], -1);
            i++;
        }
        obtainStyledAttributes.recycle();
        if (n >= 0) {
            setLineHeight(n);
        }
    }
}
