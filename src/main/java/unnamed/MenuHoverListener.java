/*
 * Callbacks a cascading menu receives as the pointer moves onto or off an item, together with that
 * item's menu.
 */
package unnamed;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

/** The pointer enters or leaves a menu item of a cascading menu. */
public interface MenuHoverListener {
    void scheduleAt(MenuBuilder menuBuilder, MenuItem menuItem);

    void cancelPending(MenuBuilder menuBuilder, MenuItem menuItem);
}
