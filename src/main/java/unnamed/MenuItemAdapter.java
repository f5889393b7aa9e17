/*
 * Shows the items of a MenuPanel's menu as a list adapter while leaving out the menu's expanded
 * item. The position of that item is cached in hiddenItemIndex, computed at construction and again
 * on every notifyDataSetChanged; getCount subtracts one for it and getItem shifts later positions
 * past the gap. Items are re-read through refreshItems on every call, so the cached index only
 * holds while the menu list is unchanged since the last notify.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.view.menu.ListMenuItemView;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.dalbelix.app.x86_64.R;

import java.util.ArrayList;

public final class MenuItemAdapter extends BaseAdapter {
    public final MenuPanel menuPanel;
    public int hiddenItemIndex = -1;

    public MenuItemAdapter(MenuPanel menuPanel) {
        this.menuPanel = menuPanel;
        findHiddenItemIndex();
    }

    /**
     * Search uses reference equality; the result is -1 when there is no expanded item or when it
     * is not in the list.
     */
    public final void findHiddenItemIndex() {
        MenuBuilder menu = menuPanel.menu;
        MenuItemImpl expandedItem = menu.expandedItem;
        if (expandedItem != null) {
            menu.refreshItems();
            ArrayList items = menu.items;
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if ((MenuItemImpl) items.get(i) == expandedItem) {
                    hiddenItemIndex = i;
                    return;
                }
            }
        }
        hiddenItemIndex = -1;
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        MenuBuilder menu = this.menuPanel.menu;
        menu.refreshItems();
        int size = menu.items.size();
        // Example: 5 menu items with one hidden gives a count of 4.
        return this.hiddenItemIndex < 0 ? size : size - 1;
    }

    @Override // android.widget.Adapter
    public final MenuItemImpl getItem(int position) {
        MenuBuilder menu = this.menuPanel.menu;
        menu.refreshItems();
        ArrayList items = menu.items;
        // Positions at or after the hidden item map to the next item in the menu
        if (this.hiddenItemIndex >= 0 && position >= this.hiddenItemIndex) {
            position++;
        }
        return (MenuItemImpl) items.get(position);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        // Positions serve as ids, so ids are not stable when the list changes.
        return i;
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view is reused as it is; the cast below expects the inflated layout root to
        // be a ListMenuItemView.
        if (view == null) {
            view = this.menuPanel.inflater.inflate(R.layout.abc_list_menu_item_layout, viewGroup, false);
        }
        ((ListMenuItemView) view).initialize(getItem(i), 0);
        return view;
    }

    @Override // android.widget.BaseAdapter
    public final void notifyDataSetChanged() {
        // The index is recomputed before observers are notified, so a getCount they call sees the
        // new gap.
        findHiddenItemIndex();
        super.notifyDataSetChanged();
    }
}
