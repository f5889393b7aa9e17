/*
 * Picks the callback for a back gesture event. A start (kind 0) always searches the dispatcher's
 * callbacks and stores the one it finds as currentCallback. A progress event reuses
 * currentCallback and searches only when none is stored. When no callback is enabled, the event is
 * dropped.
 */
package unnamed;

import android.window.BackEvent;

import androidx.activity.BackEventCompat;

import java.util.ListIterator;
import java.util.function.Consumer;

/** A predictive back gesture's events for a dispatcher's top enabled callback: 0 started, 1 progressed. */
public final class BackEventForwarder implements Consumer<BackEvent> {
    public final OnBackPressedDispatcher dispatcher;
    public final byte kind;

    public BackEventForwarder(OnBackPressedDispatcher dispatcher, byte kind) {
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    @Override
    public void accept(BackEvent event) {
        ActivityBackCallback callback = kind == 0 ? null : dispatcher.currentCallback;
        if (callback == null) {
            // Iterates from the end, so the most recently added enabled callback has priority.
            ListIterator<ActivityBackCallback> iterator = dispatcher.onBackPressedCallbacks.listIterator(dispatcher.onBackPressedCallbacks.size());
            while (iterator.hasPrevious()) {
                ActivityBackCallback candidate = iterator.previous();
                if (candidate.isEnabled()) {
                    callback = candidate;
                    break;
                }
            }
        }
        if (callback == null) {
            return;
        }
        if (kind == 0) {
            // Stored so that later progress events go to the callback that saw the start, even if
            // another callback becomes enabled in the meantime.
            dispatcher.currentCallback = callback;
            callback.handleOnBackStarted(new BackEventCompat(event));
        } else {
            callback.handleOnBackProgressed(new BackEventCompat(event));
        }
    }
}
