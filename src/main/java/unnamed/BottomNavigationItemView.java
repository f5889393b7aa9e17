/*
 * A BaseItemView whose two overrides supply the bottom-navigation margin dimension and item layout
 * resource ids; the constructor just passes the context up.
 */
package unnamed;

import android.content.Context;

import com.dalbelix.app.x86_64.R;

public final class BottomNavigationItemView
extends BaseItemView {
    public BottomNavigationItemView(Context context) {
        super(context);
    }

    @Override
    public int getItemDefaultMarginResId() {
        return R.dimen.design_bottom_navigation_margin;
    }

    @Override
    public int getItemLayoutResId() {
        return R.layout.design_bottom_navigation_item;
    }
}
