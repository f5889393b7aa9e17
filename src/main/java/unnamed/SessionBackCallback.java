/*
 * Observes the activity's lifecycle and, on ON_CREATE only, connects the activity's platform back
 * dispatcher to its OnBackPressedDispatcher. All later lifecycle events do nothing.
 */
package unnamed;

import android.os.Build;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/** Hands the activity's platform back-invoked dispatcher to its back dispatcher once it is created (API 33+). */
public final class SessionBackCallback implements LifecycleEventObserver {
    public final OnBackPressedDispatcher dispatcher;
    public final HostActivity activity;

    public SessionBackCallback(OnBackPressedDispatcher dispatcher, HostActivity activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // getOnBackInvokedDispatcher exists only from API 33, so older releases skip the call
        // entirely.
        if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
            dispatcher.setOnBackInvokedDispatcher(activity.getOnBackInvokedDispatcher());
        }
    }
}
