/*
 * A mutable listener slot, null until assigned; onUpdate carries no data.
 */
package unnamed;

/** Something with a listener to tell of updates. */
public final class UpdateHost {
    public Listener listener;

    public interface Listener {
        void onUpdate();
    }
}
