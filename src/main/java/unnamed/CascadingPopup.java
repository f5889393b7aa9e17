/*
 * Shared state of a cascading menu. The hover handler is bound to the main looper, so submenu
 * opens posted to it run on the UI thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/** A cascading menu: the menus it shows, outermost first, and the handler that opens submenus on hover. */
public final class CascadingPopup {
    public final Handler subMenuHoverHandler = new Handler(Looper.getMainLooper());
    public final ArrayList<ShowingMenuInfo> showingMenus = new ArrayList<>();
}
