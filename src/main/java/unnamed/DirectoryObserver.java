/*
 * Turns every FileObserver event on one folder into a change notification on the listing Uri;
 * watching begins only after startWatching() is called.
 */
package unnamed;

import android.net.Uri;
import android.os.FileObserver;

import com.dalbelix.app.files.SharedDocumentsProvider;


/** Watches one listed folder of the shared files and notifies the listing's Uri when its entries change. */
public final class DirectoryObserver extends FileObserver {
    public final SharedDocumentsProvider provider;
    public final Uri notifyUri;

    public DirectoryObserver(SharedDocumentsProvider provider, String dirPath, Uri notifyUri) {
        super(dirPath, CLOSE_WRITE | MOVED_FROM | MOVED_TO | CREATE | DELETE | DELETE_SELF | MOVE_SELF);
        this.provider = provider;
        this.notifyUri = notifyUri;
    }

    @Override
    public final void onEvent(int event, String path) {
        // The event type and child path are ignored: any event notifies the whole listing,
        // including the folder itself being deleted or moved.
        provider.getContext().getContentResolver().notifyChange(notifyUri, null);
    }
}
