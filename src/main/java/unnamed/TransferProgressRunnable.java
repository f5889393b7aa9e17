package unnamed;

import android.os.CancellationSignal;

import com.dalbelix.app.x86_64.R;

public final class TransferProgressRunnable implements Runnable {
    public final int current;
    public final PackageScanViewModel owner;
    public final CancellationSignal signal;
    public final int total;

    public TransferProgressRunnable(PackageScanViewModel packageScanViewModel, CancellationSignal cancellationSignal, int i, int i2) {
        this.owner = packageScanViewModel;
        this.signal = cancellationSignal;
        this.current = i;
        this.total = i2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PackageScanViewModel packageScanViewModel = this.owner;
        CancellationSignal cancellationSignal = this.signal;
        int i = this.current;
        int i2 = this.total;
        if (!packageScanViewModel.cancelled && !cancellationSignal.isCanceled()) {
            androidx.lifecycle.MutableLiveData statusData = packageScanViewModel.statusData;
            statusData.setValue(AppResources.sAppContext.getString(R.string.package_transfer_progress, Integer.valueOf(i), Integer.valueOf(i2)));
        }
    }
}
