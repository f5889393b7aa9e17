/*
 * A plain holder of a popup menu's MenuBuilder, the id of its open submenu and its item callback.
 */
package unnamed;

import androidx.appcompat.view.menu.MenuBuilder;

/** A popup menu's presenter: its menu, the submenu it opened and its callback. */
public final class PopupMenuPresenter {
    public MenuBuilder menu;
    public int openSubMenuId;
    public MenuItemCallback callback;
}
