/*
 * Installs either a single package or a whole document tree into a virtual machine on a background
 * thread, then posts the outcome to the view model. The run first checks that the runtime's
 * current generation still matches the session it was started for. Every failure is turned into a
 * ResourceException, InstallException or OperationCanceledException so the result carries a
 * displayable error.
 */
package unnamed;

import android.app.Application;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Log;

import com.dalbelix.app.x86_64.R;

import java.io.FileNotFoundException;

/** Runnable that installs a package from a file or a folder */
public final class InstallTask implements Runnable {
    public final PackageScanViewModel viewModel;
    public final Application application;
    public final long sessionId;
    public final boolean isFolder;
    public final String vmId;
    public final Uri uri;
    public final CancellationSignal cancellationSignal;

    public InstallTask(PackageScanViewModel viewModel, Application application, long sessionId, boolean isFolder, String vmId, Uri uri, CancellationSignal cancellationSignal) {
        this.viewModel = viewModel;
        this.application = application;
        this.sessionId = sessionId;
        this.isFolder = isFolder;
        this.vmId = vmId;
        this.uri = uri;
        this.cancellationSignal = cancellationSignal;
    }

    @Override
    public final void run() {
        PackageScanViewModel viewModel = this.viewModel;
        Application application = this.application;
        long sessionId = this.sessionId;
        boolean isFolder = this.isFolder;
        String vmId = this.vmId;
        Uri uri = this.uri;
        CancellationSignal cancellationSignal = this.cancellationSignal;
        // The count lives in a one-element array so it can be shared with the FileCopyTask
        // callback.
        long[] bytesCopied = new long[]{0};
        Exception exception;
        try {
            // A runtime restart changes the generation, so a task queued for an older session
            // fails with the start_first message instead of installing.
            if (RuntimeManager.getInstance(application).generation.get() != sessionId) {
                throw new ResourceException(R.string.start_first);
            }
            if (isFolder) {
                AppResources.transferDocumentTree(application, vmId, uri, sessionId, cancellationSignal, new FileCopyTask(viewModel, bytesCopied, cancellationSignal));
            } else {
                QuickLaunchPanel.installPackageFromUri(application, vmId, uri, sessionId);
            }
            exception = null;
        }
        catch (Exception e) {
            exception = e;
            String tag = StringDecoder.decode(new byte[]{}, "");
            Log.e(tag, StringDecoder.decode(new byte[]{}, ""), e);
            // These three types pass through unchanged; others are wrapped.
            if (!(e instanceof ResourceException || e instanceof InstallException || e instanceof OperationCanceledException)) {
                if (e instanceof SecurityException || e instanceof FileNotFoundException) {
                    // For example, a FileNotFoundException while reading a folder becomes
                    // package_folder_unreadable, and for a single file install_error_read.
                    exception = new ResourceException(isFolder ? R.string.package_folder_unreadable : R.string.install_error_read);
                } else {
                    String message = e.getMessage();
                    // An exception without a message falls back to its class name, e.g. an
                    // IOException with a null message yields "IOException".
                    if (message == null) {
                        message = e.getClass().getSimpleName();
                    }
                    InstallException installException = new InstallException(0, 0, StringDecoder.decode(new byte[]{}, ""), message);
                    installException.initCause(e);
                    exception = installException;
                }
            }
        }
        // Nothing is posted once the view model is cancelled; otherwise the progress status is
        // cleared before the result, with a null exception meaning success.
        if (!viewModel.cancelled) {
            viewModel.statusData.postValue(null);
            viewModel.resultData.postValue(new InstallResult(vmId, sessionId, exception, isFolder));
        }
    }
}
