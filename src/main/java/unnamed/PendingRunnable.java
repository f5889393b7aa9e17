/*
 * Keeps one Runnable in a mutable field so its holder can drop it after running it once.
 */
package unnamed;

/** A runnable to run once (TaskDispatcher kind 4), dropped after it ran. */
public final class PendingRunnable {
    public Runnable runnable;

    public PendingRunnable(Runnable runnable) {
        this.runnable = runnable;
    }
}
