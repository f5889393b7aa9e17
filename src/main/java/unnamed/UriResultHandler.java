package unnamed;

import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationBarView;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

import java.util.Collections;
import java.util.List;

// Shared callback for MainActivity's activity results, background task completions and
// observers. `kind` selects which behaviour this instance implements:
//   0 = install source file picked      -> queue package import
//   1 = package folder tree picked      -> queue package import from the tree's document
//   2 = several shared files picked     -> handle for import
//   3 = single shared file picked       -> handle for import
//   4 = export document picked          -> copy the pending file into it
//   5 = diagnostics document picked     -> export diagnostics into it
//   6 = result of a settings round trip -> refresh the current page
//   7 = diagnostics export finished     (accept)
//   8 = file copy finished              (accept)
//   10 = shared-files state changed     (applyResults)
//   11 = package install finished       (applyResults)
//   13 = bottom bar / rail item selected -> home or settings page (onNavigationItemSelected)
//   any other = package preparation message changed (applyResults)
public final class UriResultHandler implements ResultCallback, TaskResultCallback,
        ManagerListener, NavigationBarView.OnItemSelectedListener {

    /**
     * Fixed at construction, so each instance serves one behaviour; the interface method called
     * decides which group of kinds applies.
     */
    public final byte kind;
    public final MainActivity activity;

    public UriResultHandler(MainActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // Kind 13: the main window's bars.
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        activity.navigateTo(menuItem.getItemId() == R.id.homeFragment ? StringDecoder.decode(new byte[]{}, "") : StringDecoder.decode(new byte[]{}, ""), null);
        return true;
    }

    // Completion of a background task started from onResult.
    @Override
    public void accept(Object result) {
        // Only kind 7 gets the diagnostics message; kind 8 and every other kind show the
        // file-saved message, and the result is ignored.
        switch (kind) {
            case 7:
                activity.showToast(AppResources.sAppContext.getString(R.string.diagnostics_exported, new Object[0]));
                break;
            default:
                activity.showToast(AppResources.sAppContext.getString(R.string.file_saved, new Object[0]));
                break;
        }
    }

    @Override
    public void applyResults(Object result) {
        switch (kind) {
            case 11: {
                // The result is ignored; the activity re-reads install state itself.
                activity.onInstallResult();
                break;
            }
            case 10: {
                Page page = activity.currentPage;
                // Updates are dropped unless the shared-files page is showing.
                if (page instanceof SharedFilesPresenter) {
                    ((SharedFilesPresenter) page).updateTransfer((ItemResult) result);
                }
                break;
            }
            default: {
                // null dismisses the "preparing package" dialog; any other text creates it
                // or updates its message.
                String mode = (String) result;
                if (mode == null) {
                    if (activity.pendingDialog != null) {
                        activity.pendingDialog.dismiss();
                    }
                    // Cleared so the next non-null message builds a new dialog.
                    activity.pendingDialog = null;
                } else if (activity.pendingDialog == null) {
                    AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                    builder.setMessage(R.string.package_preparing);
                    DialogParams payload = builder.params;
                    payload.message = mode;
                    // Back and outside touches do not close it.
                    payload.cancelable = false;
                    builder.setNegativeButton(R.string.cancel, null);
                    activity.pendingDialog = builder.create();
                    activity.pendingDialog.setOnShowListener(new DialogShowListener(activity));
                    activity.pendingDialog.show();
                } else {
                    // Text is stored even when the message view does not exist yet; the view is
                    // only updated once it does.
                    activity.pendingDialog.setMessage(mode);
                }
                break;
            }
        }
    }

    @Override
    public void onResult(Object result) {
        switch (kind) {
            case 0: {
                Uri uri = (Uri) result;
                if (uri == null) {
                    break;
                }
                // The picker must be launched with pendingInstallFile set; otherwise the picked
                // Uri is dropped.
                String file = activity.pendingInstallFile;
                if (file == null) {
                    break;
                }
                // false marks a single document here, where case 1 passes true for a tree. A false
                // return means another import is queued, which only produces a toast.
                if (!activity.installViewModel.queueImport(file, uri, false)) {
                    activity.showToast(AppResources.sAppContext.getString(R.string.operation_pending, new Object[0]));
                }
                break;
            }
            case 1: {
                Uri treeUri = (Uri) result;
                if (treeUri == null) {
                    break;
                }
                String file = activity.pendingInstallFile;
                if (file == null) {
                    break;
                }
                try {
                    // Throws IllegalArgumentException when the Uri is not a tree Uri, which the
                    // catch below turns into a toast.
                    String documentId = DocumentsContract.getTreeDocumentId(treeUri);
                    Uri destination = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
                    if (!activity.installViewModel.queueImport(file, destination, true)) {
                        activity.showToast(AppResources.sAppContext.getString(R.string.operation_pending, new Object[0]));
                    }
                } catch (IllegalArgumentException e) {
                    // The picked Uri is not a usable document tree.
                    activity.showToast(AppResources.sAppContext.getString(R.string.package_folder_unreadable, new Object[0]));
                }
                break;
            }
            case 2: {
                // The list goes through unchecked, with false marking a multi-pick.
                activity.handleSharedFiles((List<Uri>) result, false);
                break;
            }
            case 3: {
                Uri uri = (Uri) result;
                if (uri == null) {
                    break;
                }
                // Wrapped as a one-element list, with true marking a single pick.
                activity.handleSharedFiles(Collections.singletonList(uri), true);
                break;
            }
            case 4: {
                Uri documentUri = (Uri) result;
                if (documentUri == null) {
                    break;
                }
                // Holds the file to copy; without it the picked document is left unused.
                String archiveDir = activity.pendingArgument;
                if (archiveDir == null) {
                    break;
                }
                // The kind 8 handler shows the file-saved toast once the copy completes.
                activity.runInBackground(new FileCopyTask(activity, archiveDir, documentUri),
                        new UriResultHandler(activity, (byte) 8));
                break;
            }
            case 5: {
                Uri documentUri = (Uri) result;
                if (documentUri == null) {
                    break;
                }
                // The kind 7 handler shows the diagnostics toast once the export completes.
                activity.runInBackground(new ZipExportTask(activity, documentUri, (byte) 4),
                        new UriResultHandler(activity, (byte) 7));
                break;
            }
            case 6: {
                // The boolean result itself is ignored; any return refreshes the current page.
                Page page = activity.currentPage;
                if (page != null) {
                    page.onRootsChanged();
                }
                break;
            }
            default: {
                // Shared-file export destination picked: warn if it can't be used, then
                // refresh the shared-files page from the session's current state.
                Uri uri = (Uri) result;
                // A rejected Uri still falls through so the page shows the current state.
                if (!activity.sessionViewModel.acceptsUri(uri)) {
                    activity.showToast(activity.getString(R.string.shared_export_select_again));
                }
                Page page = activity.currentPage;
                if (page instanceof SharedFilesPresenter) {
                    // Null before any value was posted.
                    ((SharedFilesPresenter) page).updateTransfer(activity.sessionViewModel.transferData.getValue());
                }
                break;
            }
        }
    }
}
