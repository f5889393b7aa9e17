/*
 * Pairs a menu with a LayoutInflater taken from the given context, so item rows are inflated with
 * that context's theme.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;

/** A menu shown as a list: the menu and the inflater of its item rows (MenuItemAdapter). */
public final class MenuPanel {
    public final MenuBuilder menu;
    public final LayoutInflater inflater;

    public MenuPanel(Context context, MenuBuilder menu) {
        this.menu = menu;
        this.inflater = LayoutInflater.from(context);
    }
}
