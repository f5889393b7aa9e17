/*
 * A ViewModel whose fields are used from the main thread, as LiveData.setValue requires, while the
 * copying runs on a single-thread executor. running refuses a second transfer. pending and
 * pendingRequest hold an export until acceptsUri receives the picked folder. Progress goes out
 * through transferData, and onCleared cancels the current transfer and stops the executor.
 */
package unnamed;

import android.app.Application;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared-files transfers of the main window, kept across activity re-creation: the running transfer and its
 * status, an export that waits for its target folder, and the selection of each share.
 */
public final class ActivityState extends AndroidViewModel {
    public final Application context;
    public final MutableLiveData<ItemResult> transferData = new MutableLiveData<>();
    /**
     * One worker thread, so queued transfers run strictly one after another.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The current transfer's signal, replaced each time a transfer starts.
     */
    public CancellationSignal cancelSignal;
    public ItemOptions pendingRequest;
    public ServiceStarter selectionState;
    public boolean running;
    public boolean pending;
    public boolean destroyed;

    public ActivityState(Application application) {
        super(application);
        this.context = application;
    }

    public boolean isBusy() {
        return running;
    }

    /** The selection stays as it is while an export waits for its target folder. */
    public boolean isLocked() {
        return pending;
    }

    public void setRequest(ItemOptions request) {
        pendingRequest = request;
        // Passing null clears pending, which unlocks the selection.
        pending = request != null;
    }

    /** Copies the picked files (or the picked folder's files) into the share's folder; false while another transfer runs. */
    public boolean dispatchSharedFiles(String rootDocumentId, String path, List<Uri> sources, boolean isTree) {
        if (isBusy() || pending) {
            return false;
        }
        // The id is parsed and the path checked before running is set, so if either throws, no
        // transfer is marked as running.
        SharedFileRecord provider = SharedFileRecord.fromDocumentId(rootDocumentId);
        DocumentsHelper.validatePathList(path);
        // Copied so later changes to the caller's list do not reach the worker.
        ArrayList<Uri> copyList = new ArrayList<>(sources);
        running = true;
        // Clears the previous status before the new transfer reports.
        transferData.setValue(null);
        CancellationSignal signal = new CancellationSignal();
        cancelSignal = signal;
        // The task captures the local signal and list, not the fields, so a later transfer
        // replacing cancelSignal cannot affect this one.
        executor.execute(() -> new SharedDocumentCopyTask(context, provider, path, signal, new TransferStatusPoster(this, (byte) 0))
                .copyDocuments(copyList, isTree));
        return true;
    }

    /** The export that waited for a folder goes into the picked folder; false when none waited or none was picked. */
    public boolean acceptsUri(Uri tree) {
        ItemOptions request = pendingRequest;
        // The waiting export is consumed even when this returns false. Example: a cancelled folder
        // picker gives a null tree, which drops the export instead of leaving the selection
        // locked.
        setRequest(null);
        if (request == null || tree == null || isBusy()) {
            return false;
        }
        SharedFileRecord provider = SharedFileRecord.fromDocumentId(request.name);
        running = true;
        transferData.setValue(null);
        CancellationSignal signal = new CancellationSignal();
        cancelSignal = signal;
        executor.execute(new UriImportTask(this, tree, provider, request, signal));
        return true;
    }

    @Override
    protected void onCleared() {
        destroyed = true;
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        // shutdownNow interrupts the worker and drops any transfers still queued.
        executor.shutdownNow();
    }
}
