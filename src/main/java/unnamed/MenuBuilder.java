/*
 * Extends AppCompat's MenuBuilder so that its adapter can read the list items and the expanded
 * item as plain fields instead of calling the menu. items changes only when refreshItems is
 * called, while expand and collapse keep expandedItem current on their own.
 */
package unnamed;

import android.content.Context;

import androidx.appcompat.view.menu.MenuItemImpl;

import java.util.ArrayList;

/**
 * A menu whose list items and expanded item are read as fields by its list adapter (MenuItemAdapter); the menu
 * itself is AppCompat's.
 */
public class MenuBuilder extends androidx.appcompat.view.menu.MenuBuilder {
    /** The item shown as an expanded action view, left out of the list; null when none. */
    public MenuItemImpl expandedItem;
    /** The items shown in the list (not on the action bar), as of the last refreshItems(). */
    public ArrayList<MenuItemImpl> items = new ArrayList<>();

    public MenuBuilder(Context context) {
        super(context);
    }

    /** Sorts the items into action bar and list again where they changed, and takes the list items. */
    public void refreshItems() {
        // The superclass re-sorts action and non-action items when they are marked as changed, so
        // call this before the adapter reads items.
        items = getNonActionItems();
    }

    @Override
    public boolean expandItemActionView(MenuItemImpl item) {
        boolean expanded = super.expandItemActionView(item);
        // The field is read back from the superclass rather than set from item, because the expand
        // may fail and leave another item or none expanded.
        expandedItem = getExpandedItem();
        return expanded;
    }

    @Override
    public boolean collapseItemActionView(MenuItemImpl item) {
        boolean collapsed = super.collapseItemActionView(item);
        // The field is read back again so that a failed collapse still leaves expandedItem
        // matching the menu.
        expandedItem = getExpandedItem();
        return collapsed;
    }
}
