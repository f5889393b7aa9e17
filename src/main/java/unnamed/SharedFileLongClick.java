/*
 * Makes a long press on a shared-file row toggle that file's selection, through the presenter that
 * owns the adapter.
 */
package unnamed;

import android.view.View;

/** A long press on a shared file starts the selection with that file. */
public final class SharedFileLongClick implements View.OnLongClickListener {
    public final HomeListAdapter adapter;
    public final FileInfo file;

    public SharedFileLongClick(HomeListAdapter adapter, FileInfo file) {
        this.adapter = adapter;
        this.file = file;
    }

    @Override
    public boolean onLongClick(View view) {
        ((SharedFilesPresenter) adapter.owner).toggleSelection(file);
        // Returning true consumes the press, so no click follows it.
        return true;
    }
}
