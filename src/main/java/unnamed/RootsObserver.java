/*
 * A ContentObserver whose changes arrive on the given handler and go to onRootsChanged unless the
 * presenter is closing, so a page being torn down does not refresh.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

/** Refreshes the shared-files page when the documents provider's roots change (a VM added, removed or changed). */
public final class RootsObserver extends ContentObserver {
    public final SharedFilesPresenter presenter;

    public RootsObserver(SharedFilesPresenter presenter, Handler handler) {
        super(handler);
        this.presenter = presenter;
    }

    @Override
    public final void onChange(boolean selfChange) {
        if (!presenter.closing) {
            presenter.onRootsChanged();
        }
    }
}
