/*
 * A stateless singleton around the API 33 back dispatcher calls. Callers must check the SDK level
 * first, because these platform types do not exist on earlier releases.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** The platform's back-invoked callbacks (API 33). */
public final class OnBackApi33Helper {
    public static final OnBackApi33Helper INSTANCE = new OnBackApi33Helper();

    private OnBackApi33Helper() {
    }

    public OnBackInvokedCallback createCallback(Runnable onBackInvoked) {
        // The method reference adapts the Runnable to OnBackInvokedCallback's single onBackInvoked
        // method.
        return onBackInvoked::run;
    }

    public void register(OnBackInvokedDispatcher dispatcher, int priority, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(priority, callback);
    }

    public void unregister(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Must receive the same callback object that was registered, so callers keep the one that
        // createCallback returned.
        dispatcher.unregisterOnBackInvokedCallback(callback);
    }
}
