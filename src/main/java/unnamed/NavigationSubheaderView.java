/*
 * A navigation-menu row that shows only a text subheader taken from a MenuItemData title. It
 * inflates its layout into itself and keeps a single label view. Visibility is recomputed from the
 * item's own visibility plus the expanded and onlyShowWhenExpanded flags whenever the item or
 * either flag is set. The enabled, checkable, checked, icon and title setters accept their values
 * but do nothing, so the label text changes only through initialize.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalbelix.app.x86_64.R;

public final class NavigationSubheaderView extends FrameLayout implements MenuItemView {
    public MenuItemData itemData;
    public boolean onlyShowWhenExpanded;
    public boolean expanded;
    public final TextView labelView;
    public ColorStateList textColor;

    public NavigationSubheaderView(Context context) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.m3_navigation_menu_subheader, this, true);
        this.labelView = (TextView) this.findViewById(R.id.navigation_menu_subheader_label);
    }

    @Override
    public final void initialize(MenuItemData menuItemData) {
        this.itemData = menuItemData;
        // The menu item is forced to non-checkable, whatever it held before.
        menuItemData.setCheckable(false);
        this.labelView.setText(menuItemData.title);
        this.updateVisibility();
    }

    @Override
    public MenuItemData getItemData() {
        return this.itemData;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        this.updateVisibility();
    }

    public void setCheckable(boolean checkable) {
    }

    public void setChecked(boolean checked) {
    }

    public void setIcon(Drawable drawable) {
    }

    public void setTitle(CharSequence title) {
    }

    @Override
    public void setOnlyShowWhenExpanded(boolean onlyShowWhenExpanded) {
        this.onlyShowWhenExpanded = onlyShowWhenExpanded;
        this.updateVisibility();
    }

    public final void updateVisibility() {
        // Before initialize, itemData is null and the flag setters only store their values;
        // initialize then applies them.
        if (this.itemData != null) {
            // The row is visible when the item is visible and either the menu is expanded or the
            // row is not limited to the expanded state. For example, onlyShowWhenExpanded true
            // with expanded false gives GONE.
            int visibility = this.itemData.isVisible() && (this.expanded || !this.onlyShowWhenExpanded) ? VISIBLE : GONE;
            this.setVisibility(visibility);
        }
    }

    public void setTextAppearance(int resId) {
        TextView textView = this.labelView;
        textView.setTextAppearance(resId);
        // A color set through setTextColor takes precedence over the one in the text appearance,
        // so it is applied again after each appearance change.
        ColorStateList colorStateList = this.textColor;
        if (colorStateList != null) {
            textView.setTextColor(colorStateList);
        }
    }

    public void setTextColor(ColorStateList colorStateList) {
        this.textColor = colorStateList;
        // A null color is stored, but the label keeps its current color.
        if (colorStateList != null) {
            this.labelView.setTextColor(colorStateList);
        }
    }
}
