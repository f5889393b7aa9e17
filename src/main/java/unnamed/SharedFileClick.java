/*
 * Handles the two clickable parts of a shared-file row and routes them to the SharedFilesPresenter
 * that owns the adapter; the kind byte picks which part was clicked.
 */
package unnamed;

import android.view.View;

/** A shared-file row's check box (0) selects the file; its action (1) opens a folder or shows the file's menu. */
public final class SharedFileClick implements View.OnClickListener {
    public final HomeListAdapter adapter;
    public final FileInfo file;
    public final byte kind;

    public SharedFileClick(HomeListAdapter adapter, FileInfo file, byte kind) {
        this.adapter = adapter;
        this.file = file;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        SharedFilesPresenter presenter = (SharedFilesPresenter) adapter.owner;
        // Any kind other than 0 is the action part, and its effect depends on whether the row is a
        // folder.
        if (kind == 0) {
            presenter.toggleSelection(file);
        } else if (file.isDirectory) {
            presenter.onItemClick(file);
        } else {
            // The file menu is anchored to the view that was clicked.
            presenter.showItemMenu(view, file);
        }
    }
}
