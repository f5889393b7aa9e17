/*
 * Handles clicks on the shared-files screen, with actionType choosing the behaviour: 0 opens a
 * dialog to add shared files or a folder, 1 cancels the running transfer, and any other value
 * queues the selected items as a request and opens the export folder picker. Cases 0 and default
 * read the document id and path from the presenter's state.
 */
package unnamed;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

public final class SharedTransferClickListener implements android.view.View.OnClickListener {

    /**
     * Any value other than 0 or 1 falls to the default branch.
     */
    public final byte actionType;
    public final SharedFilesPresenter owner;
    public final MainActivity activity;

    public SharedTransferClickListener(SharedFilesPresenter presenter, MainActivity mainActivity, byte type) {
        this.actionType = type;
        this.owner = presenter;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionType) {
            case 0 -> { // Choose shared files or folder
                SharedFilesPresenter presenter = owner;
                MainActivity activity = this.activity;
                String key = presenter.sessionState.toDocumentId("");
                String path = (String) presenter.browseState.registration;
                // Returns without acting if dismissUpdateIfShowing returns true, another startup
                // dialog is open, or the view model is busy; only the busy case shows a toast.
                if (activity.dismissUpdateIfShowing()) return;
                if (activity.startupDialog != null) return;
                if (activity.sessionViewModel.isBusy()) {
                    activity.showToast(activity.getString(R.string.operation_pending));
                    return;
                }
                // The key and path are stored on the activity before the dialog is built; the
                // dialog itself is not handed them here.
                activity.sharedIdentityKey = key;
                activity.sharedIdentityName = path;
                android.view.View inflate = activity.getLayoutInflater().inflate(R.layout.dialog_shared_choice, null);
                android.widget.TextView textView = inflate.findViewById(R.id.shared_destination);
                textView.setText(activity.getString(R.string.shared_folder_path, path));
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.params.view = inflate;
                builder.setNegativeButton(R.string.cancel, null);
                ActionDialog dialog = builder.create();
                // Both options attach to the same dialog; the final argument is false for files
                // and true for the folder.
                activity.addOptionWithSummary(inflate, R.id.shared_files_option,
                        R.drawable.ic_shared_file,
                        R.string.shared_add_files,
                        R.string.shared_add_files_summary, dialog, false);
                activity.addOptionWithSummary(inflate, R.id.shared_folder_option,
                        R.drawable.ic_action_folder,
                        R.string.shared_add_folder,
                        R.string.shared_add_folder_summary, dialog, true);
                // While startupDialog stays set, later clicks in case 0 return early at the check
                // above.
                activity.startupDialog = dialog;
                dialog.setOnDismissListener(new ChoiceDialogDismissListener(activity, dialog, (byte) 1));
                dialog.show();
            }
            case 1 -> { // Cancel transfer
                SharedFilesPresenter presenter = owner;
                android.os.CancellationSignal signal = activity.sessionViewModel.cancelSignal;
                if (signal != null) {
                    signal.cancel();
                }
                // The button is disabled and the title changed even when no cancel signal exists,
                // so a second click cannot fire.
                view.setEnabled(false);
                android.widget.TextView title = presenter.headerView.findViewById(R.id.shared_transfer_title);
                title.setText(R.string.shared_canceling);
            }
            default -> { // Queue the request and open the package picker
                SharedFilesPresenter presenter = owner;
                MainActivity activity = this.activity;
                String key = presenter.sessionState.toDocumentId("");
                String path = (String) presenter.browseState.registration;
                java.util.ArrayList items = presenter.getSelectedItems();
                if (activity.dismissUpdateIfShowing()) return;
                ActivityState state = activity.sessionViewModel;
                // Unlike case 0, a pending flag or an empty selection also blocks the request,
                // with the same toast.
                if (state.isBusy() || state.pending || items.isEmpty()) {
                    activity.showToast(activity.getString(R.string.operation_pending));
                    return;
                }
                // These two calls run before the request is stored, so if either throws, no
                // pending request is set.
                SharedFileRecord.fromDocumentId(key);
                DocumentsHelper.validatePathList(path);
                state.pendingRequest = new ItemOptions(key, path, items);
                try {
                    // If no activity can handle the picker or access is denied, the queued request
                    // is cleared through setRequest(null) and an unavailable toast is shown.
                    activity.exportFolderLauncher.launch(null);
                } catch (android.content.ActivityNotFoundException | SecurityException exception) {
                    activity.sessionViewModel.setRequest(null);
                    activity.showToast(activity.getString(R.string.package_picker_unavailable));
                }
            }
        }
    }
}
