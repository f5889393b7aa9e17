/*
 * Two callbacks of a menu presenter; the boolean passed to onVisibilityChanged tells whether all
 * menus are closing.
 */
package unnamed;

import androidx.appcompat.view.menu.MenuBuilder;

/** A menu presenter's callback: a submenu opens, a menu closes. */
public interface MenuItemCallback {
    boolean onEventForward(MenuBuilder menuBuilder);

    void onVisibilityChanged(MenuBuilder menuBuilder, boolean allClosing);
}
