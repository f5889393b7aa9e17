/*
 * Fetches a font from a provider described by a FontRequest. The caller sets executor, then load
 * stores the callback under the lock and hands work to the executor. fetchFonts returns the first
 * font of a successful result and throws otherwise. finish clears the callback under the same
 * lock.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import java.util.concurrent.Executor;

/** Loads the emoji font of a font provider on its executor and hands it to the callback. */
public final class FontRequestLoader {
    /**
     * Guards callback, which load and finish may set from different threads.
     */
    public final Object lock = new Object();
    public final Context context;
    public final FontRequest request;
    public Executor executor;
    public AppInstaller callback;

    public FontRequestLoader(Context context, FontRequest request) {
        // Prefers the application context and uses the given context only when
        // getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.request = request;
    }

    public void load(AppInstaller loadCallback) {
        synchronized (lock) {
            callback = loadCallback;
        }
        // executor must already be set, since it starts out null and nothing here assigns it.
        executor.execute(new TaskDispatcher(this, (byte) 11));
    }

    public FontsContractCompat.FontInfo fetchFonts() throws PackageManager.NameNotFoundException {
        // No cancellation signal is passed, so the fetch cannot be cancelled from here. A provider
        // package that is not found throws NameNotFoundException to the caller.
        FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, request);
        // Any status other than STATUS_OK becomes a RuntimeException that includes the status
        // code.
        if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        // Only the first font is returned; any further fonts in the result are ignored.
        return fonts[0];
    }

    /**
     * Clears the callback under the lock, so a result that arrives after this call finds no
     * callback to hand to.
     */
    public void finish() {
        synchronized (lock) {
            callback = null;
        }
    }
}
