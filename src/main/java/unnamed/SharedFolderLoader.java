/*
 * Runs as a two-step task. The background result is either an exception or an Object[] holding the
 * entries and an already started watcher, and the main-thread step reads it back with matching
 * casts. The class shares several pieces of the presenter's state: its observers list, guarded by
 * that list's lock; its closing, refreshing and pendingRefresh flags; and the browse state's
 * current path and selection map.
 */
package unnamed;

import android.os.FileObserver;

import com.dalbelix.app.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lists the shared-files page's current folder: {@link #run()} on a background thread opens the VM's shared folder,
 * lists the folder and starts watching it; {@link #accept(Object)} on the main thread shows the entries, drops
 * selected entries that are gone or changed and swaps the folder watch.
 */
public final class SharedFolderLoader implements ProgressCallback, TaskResultCallback {
    public final SharedFilesPresenter presenter;
    public final String path;

    public SharedFolderLoader(SharedFilesPresenter presenter, String path) {
        this.presenter = presenter;
        this.path = path;
    }

    @Override
    public final Object run() {
        // Both the tree and the folder handle close when the try ends; the watcher keeps only the
        // folder's path string.
        try (ScopedFileTree tree = presenter.repository.openSharedDescriptor(presenter.sessionState, true);
             DirectoryFd folder = tree.openPath(path)) {
            ArrayList<FileInfo> entries = ScopedFileTree.listEntries(folder, path);
            ThrottledFileObserver observer = new ThrottledFileObserver(presenter, folder.toPath().toString());
            observer.startWatching();
            return new Object[]{entries, observer};
        } catch (Exception e) {
            // Failures are handed to accept as the result instead of being thrown, so the
            // main-thread step always runs.
            return e;
        }
    }

    @Override
    public final void accept(Object result) {
        SharedFilesPresenter presenter = this.presenter;
        // Cleared first, whatever the outcome of the load.
        presenter.refreshing = false;
        if (result instanceof Exception) {
            presenter.ready = false;
            presenter.activity.showToast(MainActivity.describeError((Exception) result));
        } else {
            ArrayList<FileInfo> entries = (ArrayList<FileInfo>) ((Object[]) result)[0];
            ThrottledFileObserver observer = (ThrottledFileObserver) ((Object[]) result)[1];
            synchronized (presenter.observers) {
                // The presenter closed while loading, so the new watcher is stopped and not kept.
                // This early return also skips updateControls and the pending refresh.
                if (presenter.closing) {
                    observer.stopWatching();
                    return;
                }
                presenter.observers.add(observer);
            }
            // The previous watcher, held in selection, is stopped and replaced even when the path
            // check below fails.
            presenter.stopObserver(presenter.selection);
            presenter.selection = observer;
            // A result for a folder the user has already left is not shown.
            if (path.equals(presenter.browseState.registration)) {
                ((ArrayList<FileInfo>) presenter.adapter.items).clear();
                ((ArrayList<FileInfo>) presenter.adapter.items).addAll(entries);
                Map<String, String> keys = new LinkedHashMap<>();
                for (FileInfo entry : entries) {
                    keys.put(entry.name, entry.fileKey);
                }
                Iterator<Map.Entry<String, String>> selected =
                        ((LinkedHashMap<String, String>) presenter.browseState.readyCallback).entrySet().iterator();
                while (selected.hasNext()) {
                    Map.Entry<String, String> entry = selected.next();
                    // A selected entry survives only if a listed entry with the same name has the
                    // same file key. A missing name gives null and is removed. Example: selection
                    // {a.txt=k1} with a listing of a.txt=k2 drops a.txt.
                    if (!entry.getValue().equals(keys.get(entry.getKey()))) {
                        selected.remove();
                    }
                }
                presenter.ready = true;
                presenter.adapter.notifyDataSetChanged();
            }
        }
        presenter.updateControls();
        // A refresh that was requested while this load ran is started now.
        if (presenter.pendingRefresh) {
            presenter.pendingRefresh = false;
            presenter.refresh();
        }
    }
}
