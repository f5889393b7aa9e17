/*
 * The lifecycle contract for main window pages. Only getView must be implemented. Resuming and a
 * roots change both fall back to refresh by default.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

/** A page of the main window, shown one at a time in its content area. */
public interface Page {
    View getView();

    /** Shows the current data. */
    default void refresh() {
    }

    /** The page is left; it stops its work. */
    default void close() {
    }

    default void onResume() {
        refresh();
    }

    /**
     * Both state hooks do nothing unless a page overrides them.
     */
    default void saveState(Bundle outState) {
    }

    default void restoreState(Bundle savedState) {
    }

    /** The data behind the page changed outside it (a settings round trip, new files). */
    default void onRootsChanged() {
        refresh();
    }
}
