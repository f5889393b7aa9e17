/*
 * One class used in three roles, where the meaning of its three Object fields depends on which
 * method runs. onResult clears a toggle controller's enabled flag, starts the service for an
 * activity and then runs a follow-up. onProgress throttles copy progress and posts it to a view
 * model's main handler. run copies a shared file into a content URI and returns TRUE. Each
 * instance must hold the types its method casts to, or the cast throws ClassCastException.
 */
package unnamed;

import android.net.Uri;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.system.ErrnoException;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.hardware.camera.HostCameraManager;

import java.io.IOException;

public final class FileCopyTask implements ResultCallback, ProgressCallback {
    public final Object host;
    public final Object payload;
    public final Object token;
    public FileCopyTask(Object host, Object payload, Object token) {
        this.host = host;
        this.payload = payload;
        this.token = token;
    }

    @Override
    public void onResult(Object obj) {
        ToggleController toggleController = (ToggleController) this.host;
        HostActivity activity = (HostActivity) this.payload;
        Runnable runnable = (Runnable) this.token;
        Boolean result = (Boolean) obj;
        toggleController.enabled = false;
        HostCameraManager.startDalbelixService(activity);
        runnable.run();
    }

    public void onProgress(int current, int total) {
        PackageScanViewModel vm = (PackageScanViewModel) this.host;
        // The one-element array is shared across calls and holds the time of the last posted
        // update.
        long[] lastT = (long[]) this.payload;
        CancellationSignal signal = (CancellationSignal) this.token;
        // elapsedRealtime is monotonic, so wall-clock changes do not skew the throttle.
        long now = SystemClock.elapsedRealtime();
        // Intermediate updates are throttled to one per 100 ms; first and last always pass.
        if (current != 0 && current != total) {
            // For example, if the last post was at 1000 ms, a middle update at 1050 ms is dropped
            // and one at 1100 ms is posted.
            if (now - lastT[0] < 100) return;
        }
        lastT[0] = now;
        vm.mainHandler.post(new TransferProgressRunnable(vm, signal, current, total));
    }

    @Override
    public Object run() throws ErrnoException, IOException {
        MainActivity activity = (MainActivity) this.host;
        String path = (String) this.payload;
        Uri uri = (Uri) this.token;

        DocumentsHelper helper = new DocumentsHelper(activity);
        // The same id yields a root record for opening the tree and a path inside it for opening
        // the file.
        SharedFileRecord rootDocId = SharedFileRecord.fromDocumentId(path);
        try (ScopedFileTree tree = helper.openSharedDescriptor(rootDocId, false)) {
            String fileDocId = SharedFileRecord.pathOf(path);
            try (android.os.ParcelFileDescriptor src = tree.openFile(android.system.OsConstants.O_RDONLY, fileDocId);
                    android.os.ParcelFileDescriptor dest = activity.getContentResolver()
                            .openFileDescriptor(uri, StringDecoder.decode(new byte[]{}, ""))) {
                // try-with-resources skips closing a null resource, so this check turns a missing
                // destination into an IOException.
                if (dest == null) {
                    throw new IOException(StringDecoder.decode(new byte[]{}, ""));
                }
                try (
                        java.io.InputStream inputStream = new android.os.ParcelFileDescriptor.AutoCloseInputStream(src);
                        java.io.OutputStream outputStream = new android.os.ParcelFileDescriptor.AutoCloseOutputStream(dest)) {
                    // The copy runs in 128 KiB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[131072];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        outputStream.write(buffer, 0, read);
                    }
                }
            }
        }
        // TRUE is reached only after the whole stream has been copied and every resource closed,
        // because any failure propagates as an exception.
        return Boolean.TRUE;
    }

}
