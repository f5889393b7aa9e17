/*
 * Navigation-rail variant of BaseItemView that supplies the rail's icon-margin dimension and item
 * layout, and lets its height grow to the size hint when the parent leaves height unconstrained.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.dalbelix.app.x86_64.R;

public final class NavigationRailItemView extends BaseItemView {
    @Override // unnamed.BaseItemView
    public final int getItemDefaultMarginResId() {
        return R.dimen.mtrl_navigation_rail_icon_margin;
    }

    public NavigationRailItemView(Context context) {
        super(context);
    }

    @Override
    public final int getItemLayoutResId() {
        return R.layout.mtrl_navigation_rail_item;
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With UNSPECIFIED height, the spec size is only a hint, so the larger value is kept: a
        // measured height of 56 with a hint of 80 becomes 80, and a hint of 40 leaves 56. Width
        // and its state flags are kept as measured.
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            int size = View.MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidthAndState(), Math.max(getMeasuredHeight(), size));
        }
    }
}
