/*
 * Builds an OnBackAnimationCallback whose four events forward to the given consumers and
 * runnables. Callers can then follow predictive back progress without subclassing the platform
 * type.
 */
package unnamed;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;

import java.util.function.Consumer;

/** The platform's predictive back callbacks (API 34). */
public final class OnBackApi34Helper {
    public static final OnBackApi34Helper INSTANCE = new OnBackApi34Helper();

    private OnBackApi34Helper() {
    }

    public OnBackInvokedCallback createCallback(Consumer<BackEvent> onBackStarted, Consumer<BackEvent> onBackProgressed,
            Runnable onBackInvoked, Runnable onBackCancelled) {
        // The result is returned as an OnBackInvokedCallback, but the dispatcher sees the
        // animation subtype. It therefore delivers the started, progressed and cancelled events as
        // well as invoked.
        return new OnBackAnimationCallback() {
            @Override
            public void onBackStarted(BackEvent backEvent) {
                onBackStarted.accept(backEvent);
            }

            @Override
            public void onBackProgressed(BackEvent backEvent) {
                onBackProgressed.accept(backEvent);
            }

            @Override
            public void onBackInvoked() {
                onBackInvoked.run();
            }

            @Override
            public void onBackCancelled() {
                onBackCancelled.run();
            }
        };
    }
}
