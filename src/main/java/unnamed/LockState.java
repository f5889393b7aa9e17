/*
 * Counts of lease and verified holds on one VM's folder, decremented by LockHandle.close.
 */
package unnamed;

/** Lock state of one VM's shared folder; guarded by {@link DocumentsHelper#entries}. */
public final class LockState {
    public final String vmId;
    /** Thread holding the exclusive lease, or null. */
    public Thread owner;
    /**
     * LockHandle clears owner only when this count reaches 0.
     */
    public int leaseCount;
    /** Number of open verified (shared-access) handles. */
    public int verifiedCount;

    public LockState(String vmId) {
        this.vmId = vmId;
    }
}
