/*
 * A Runnable run for a hover over a menu item. It first closes the menu shown after the hovered
 * one, then opens the item's submenu through the menu builder, but only if the item is enabled and
 * has a submenu.
 */
package unnamed;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

/** Opens the hovered item's submenu, closing the menu shown after the hovered one first. */
public final class SubMenuHoverTask implements Runnable {
    public final ContentInfoWrapper owner;
    public final ShowingMenuInfo next;
    public final MenuItem item;
    public final MenuBuilder menu;

    public SubMenuHoverTask(ContentInfoWrapper owner, ShowingMenuInfo next, MenuItem item, MenuBuilder menu) {
        this.owner = owner;
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        if (next != null) {
            // The false argument closes only this menu and leaves the menus above it open.
            next.menu.close(false);
        }
        if (item.isEnabled() && item.hasSubMenu()) {
            menu.performItemAction(item, 4);
        }
    }
}
