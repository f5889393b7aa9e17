/*
 * Runs one package import at a time in the background. queueImport refuses to start while a scan
 * is marked active or after the model is cleared. Otherwise it posts a scanning status for folders
 * and queues an InstallTask on a single-thread executor, passing a cancel signal and the runtime's
 * current generation. onCleared sets the cancel flag, signals the task and shuts the executor
 * down.
 */
package unnamed;

import android.app.Application;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalbelix.app.x86_64.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PackageScanViewModel extends AndroidViewModel {
    public final MutableLiveData resultData = new MutableLiveData();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final MutableLiveData statusData = new MutableLiveData();

    public CancellationSignal cancelSignal;
    /**
     * volatile makes writes to this flag visible to other threads without locking.
     */
    public volatile boolean cancelled;
    public boolean scanning;

    public PackageScanViewModel(Application app) {
        super(app);
    }

    /**
     * Returns false without queuing anything when busy or cleared. It must run on the main thread,
     * because LiveData.setValue requires that.
     */
    public final boolean queueImport(String vmId, Uri uri, boolean isFolder) {
        if (scanning || cancelled) {
            return false;
        }
        scanning = true;
        cancelSignal = new CancellationSignal();

        if (isFolder) {
            statusData.setValue(AppResources.sAppContext.getString(R.string.package_scanning, new Object[0]));
        }

        RuntimeManager engine = RuntimeManager.getInstance(getApplication());
        // The generation is read now, at queue time, and passed to the task.
        long sequence = engine.generation.get();
        executor.execute(new InstallTask(this, getApplication(), sequence, isFolder, vmId, uri, cancelSignal));
        return true;
    }

    @Override
    public final void onCleared() {
        // The flag is set first so that queueImport rejects new work. shutdown then stops the
        // executor from accepting more tasks, while already queued tasks may still run.
        cancelled = true;
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        executor.shutdown();
    }
}
