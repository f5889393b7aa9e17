/*
 * Immutable: every field is final, so an observer's instance never changes while it is being read.
 */
package unnamed;

/** One published state of the update check (AppForegroundTracker.stateHolder). */
public final class UpdateState {
    /** The newest known update config (ConfigRecord.EMPTY before any successful check). */
    public final ConfigRecord config;
    /** A check is running. */
    public final boolean checking;
    /** The last check failed. */
    public final boolean failed;
    /** Counts finished checks; 0 until the first one lands. */
    public final long version;

    public UpdateState(ConfigRecord config, boolean checking, boolean failed, long version) {
        this.config = config;
        this.checking = checking;
        this.failed = failed;
        this.version = version;
    }
}
