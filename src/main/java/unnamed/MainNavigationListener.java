/*
 * Keeps the MainActivity so that navigation item events can be routed to it.
 */
package unnamed;

import com.dalbelix.app.MainActivity;

/** The main window's bars' item listener: it belongs to the activity that navigates. */
public final class MainNavigationListener {
    public final MainActivity activity;

    public MainNavigationListener(MainActivity activity) {
        this.activity = activity;
    }
}
