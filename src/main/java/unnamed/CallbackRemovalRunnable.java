/*
 * A Runnable posted after a callback is removed. When it runs, the dispatcher recomputes its
 * enabled state; it does this the same way for every kind.
 */
package unnamed;

/** A callback left its dispatcher: the dispatcher recounts its enabled callbacks. */
public final class CallbackRemovalRunnable implements Runnable {
    public final OnBackPressedDispatcher dispatcher;
    public final byte kind;

    public CallbackRemovalRunnable(OnBackPressedDispatcher dispatcher, byte kind) {
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    @Override
    public void run() {
        dispatcher.updateEnabledCallbacks();
    }
}
