/*
 * A menu callback pair. The boolean that onItemSelected returns reports the selection's outcome
 * back to the menu.
 */
package unnamed;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

/** A menu's callback: an item is selected, the menu changes its mode. */
public interface MenuModeCallback {
    boolean onItemSelected(MenuBuilder menuBuilder, MenuItem menuItem);

    void attach(MenuBuilder menuBuilder);
}
