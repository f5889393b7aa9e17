/*
 * Posted work that shows transfer progress as a localized current-of-total message on the view
 * model's status LiveData. setValue requires the main thread, so this must run there. Cancellation
 * is checked again when it runs, so a progress update queued before the user cancelled cannot
 * overwrite the cancelled state.
 */
package unnamed;

import android.os.CancellationSignal;

import com.dalbelix.app.x86_64.R;

public final class TransferProgressRunnable implements Runnable {
    public final int current;
    public final PackageScanViewModel owner;
    public final CancellationSignal signal;
    public final int total;

    public TransferProgressRunnable(PackageScanViewModel packageScanViewModel, CancellationSignal cancellationSignal, int current, int total) {
        this.owner = packageScanViewModel;
        this.signal = cancellationSignal;
        this.current = current;
        this.total = total;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PackageScanViewModel packageScanViewModel = this.owner;
        CancellationSignal cancellationSignal = this.signal;
        int current = this.current;
        int total = this.total;
        // The view model's flag and the signal are both checked, and either one suppresses the
        // update.
        if (!packageScanViewModel.cancelled && !cancellationSignal.isCanceled()) {
            androidx.lifecycle.MutableLiveData statusData = packageScanViewModel.statusData;
            statusData.setValue(AppResources.sAppContext.getString(R.string.package_transfer_progress, Integer.valueOf(current), Integer.valueOf(total)));
        }
    }
}
