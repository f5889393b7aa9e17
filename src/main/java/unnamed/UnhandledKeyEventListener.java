/*
 * Every call throws IllegalStateException, so reaching it aborts the caller.
 */
package unnamed;

/** Unhandled-key listeners; none can be registered in this app, so reaching one is a state error. */
public final class UnhandledKeyEventListener {
    public static void onUnhandledKeyEvent() {
        throw new IllegalStateException();
    }
}
