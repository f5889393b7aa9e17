/*
 * Maps kind to a dispatcher call: 1 cancels, and every other value, 0, 2 or anything else, invokes
 * back.
 */
package unnamed;

/** The system's back gesture for a dispatcher: 0 and 2 back invoked, 1 back cancelled. */
public final class BackRunnable implements Runnable {
    public final OnBackPressedDispatcher dispatcher;
    public final byte kind;

    public BackRunnable(OnBackPressedDispatcher dispatcher, byte kind) {
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            dispatcher.onBackCancelled();
        } else {
            dispatcher.onBackPressed();
        }
    }
}
