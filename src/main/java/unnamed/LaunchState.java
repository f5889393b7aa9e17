/*
 * Immutable snapshot; progress updates create new instances through withConfig.
 */
package unnamed;

/**
 * A VM start being prepared by the runtime: its generation, VM, status text, preparation progress, whether the VM
 * starts once prepared, and whether the preparation ended (prepared) or failed.
 */
public final class LaunchState {
    public final long generation;
    public final String userId;
    public final String displayName;
    public final int statusCode;
    public final LaunchConfig config;
    public final boolean startAfter;
    public final boolean prepared;
    public final boolean failed;

    public LaunchState(long generation, String userId, String displayName, int statusCode, LaunchConfig config,
            boolean startAfter, boolean prepared, boolean failed) {
        this.generation = generation;
        this.userId = userId;
        this.displayName = displayName;
        this.statusCode = statusCode;
        this.config = config;
        this.startAfter = startAfter;
        this.prepared = prepared;
        this.failed = failed;
    }

    /**
     * The generation, VM, name, status code and startAfter are kept; only the progress and the two
     * end flags change.
     */
    public LaunchState withConfig(LaunchConfig newConfig, boolean newPrepared, boolean newFailed) {
        return new LaunchState(generation, userId, displayName, statusCode, newConfig, startAfter, newPrepared, newFailed);
    }
}
