/*
 * A MatrixCursor tied to a DirectoryObserver. Closing the cursor stops the watch before the
 * cursor's own close runs, so each close also ends the observer.
 */
package unnamed;

import android.database.MatrixCursor;

/** A folder listing whose folder watch ends when the cursor is closed. */
public final class ObservedCursor extends MatrixCursor {
    public final DirectoryObserver observer;

    public ObservedCursor(String[] columnNames, DirectoryObserver observer) {
        super(columnNames);
        this.observer = observer;
    }

    @Override
    public final void close() {
        observer.stopWatching();
        super.close();
    }
}
