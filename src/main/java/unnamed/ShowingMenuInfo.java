/*
 * Holds the menu builder of one menu a cascading menu is showing.
 */
package unnamed;

import androidx.appcompat.view.menu.MenuBuilder;

/** One menu shown by a cascading menu. */
public final class ShowingMenuInfo {
    public final MenuBuilder menu;

    public ShowingMenuInfo(MenuBuilder menu) {
        this.menu = menu;
    }
}
