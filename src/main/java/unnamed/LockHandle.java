/*
 * Releases one hold on a LockState under the DocumentsHelper.entries monitor, the lock that also
 * guards that state.
 */
package unnamed;

/** One hold on a {@link LockState}: the exclusive lease or a verified access. Closing it more than once is harmless. */
public final class LockHandle implements AutoCloseable {
    public final LockState state;
    public final boolean lease;
    public boolean closed;

    public LockHandle(LockState state, boolean lease) {
        this.state = state;
        this.lease = lease;
    }

    @Override
    public final void close() {
        synchronized (DocumentsHelper.entries) {
            if (closed) {
                return;
            }
            // The flag is set under the same monitor as the counts, so two threads closing at once
            // still decrement only once.
            closed = true;
            if (lease) {
                state.leaseCount -= 1;
                // The owner is cleared only on the last lease: counts 2 then 1 keep it, and 0
                // frees it.
                if (state.leaseCount == 0) {
                    state.owner = null;
                }
            } else {
                state.verifiedCount -= 1;
            }
        }
    }
}
