/*
 * Handles a positive click for three dialogs, with `kind` fixing at construction how `first` and
 * `second` are cast and used. One path closes the capability guide, applies the checked item and
 * may post the guide's next step. Another copies the selected files, sets up the session's
 * transfer state and a cancellation signal, queues a UriImportTask on the session executor and
 * clears the selection. The last regenerates the edited machine's identity and shows a toast.
 */
package unnamed;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.CancellationSignal;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

// Shared dialog button listener; `kind` selects the behaviour:
//   0 = capability guide: act on the checked item
//   1 = shared files: start copying the selected files
//   any other = generate a new identity for the edited machine
public final class DialogClickHandler implements DialogInterface.OnClickListener {

    /**
     * Set once; any value other than 0 or 1 takes the identity branch, so callers must pair it
     * with the matching types in first and second or the casts in onClick throw
     * ClassCastException.
     */
    public final byte kind;
    public final Object first;
    public final Object second;

    public DialogClickHandler(Object first, Object second, byte kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                CapabilityGuideController guide = (CapabilityGuideController) first;
                CheckItem itemUnderCheck = (CheckItem) second;
                guide.dismissDialog();
                guide.skipPrompt = true;
                guide.launchPending = false;
                com.dalbelix.app.MainActivity activity = guide.activity;
                // A true result ends the branch here; otherwise the next step is posted only when
                // no fragment is registered under the decoded tag.
                boolean retryUnderCheck = DeviceCheckHelper.getInstance(activity)
                        .handleItemAction(activity, itemUnderCheck, true);
                if (!retryUnderCheck && activity.getSupportFragmentManager().findFragmentByTag(
                        StringDecoder.decode(new byte[]{55, 22, 19, 38, 55, 7, 47, 38, 2, 56, 28, 111, 37, 38, 71, 41, 32, 17, 4, 35}, "RxeOEhAKgVh0QS3F")) == null) {
                    // Continue the guide once the current frame is done.
                    activity.getWindow().getDecorView().post(new TaskDispatcher(guide, (byte) 18));
                }
                break;
            }
            case 1: {
                // Delete the selected files in the background, then reset the selection.
                SharedFilesPresenter presenter = (SharedFilesPresenter) first;
                List<FileInfo> selected = (List<FileInfo>) second;
                ActivityState sessionViewModel = presenter.activity.sessionViewModel;
                String sessionPath = presenter.sessionState.toDocumentId("");
                String importTarget = (String) presenter.browseState.registration;
                // Nothing starts, and the selection is kept, while a transfer runs or is pending, or
                // when nothing is selected.
                if (sessionViewModel.isBusy() || sessionViewModel.pending || selected.isEmpty()) {
                    break;
                }
                SharedFileRecord sourceDocument = SharedFileRecord.fromDocumentId(sessionPath);
                DocumentsHelper.validatePathList(importTarget);
                // The task gets its own list, so later changes to `selected` do not alter what is
                // transferred.
                ArrayList<FileInfo> copyList = new ArrayList<>(selected);
                // Marks the session running and clears the last posted transfer result before the
                // task is queued.
                sessionViewModel.running = true;
                sessionViewModel.transferData.setValue(null);
                CancellationSignal signal = new CancellationSignal();
                // The signal is stored on the session and is the same object handed to the task,
                // so the session can cancel the running transfer.
                sessionViewModel.cancelSignal = signal;
                sessionViewModel.executor.execute(new UriImportTask(sessionViewModel, sourceDocument, importTarget, signal, copyList));
                ServiceStarter session = presenter.browseState;
                // The selection is reset only after the task is queued; the early return above
                // leaves it intact.
                session.wasEnabled = false;
                ((LinkedHashMap<?, ?>) session.readyCallback).clear();
                presenter.notifyAdapterChanged();
                break;
            }
            default: {
                VmEditorFragment vmConfig = (VmEditorFragment) first;
                com.dalbelix.app.MainActivity activity = (com.dalbelix.app.MainActivity) second;
                vmConfig.vmConfig.generateIds();
                activity.showToast(AppResources.sAppContext.getString(R.string.identity_generated, new Object[0]));
                break;
            }
        }
    }
}
