/*
 * Immutable record of a finished package install, passed on to whatever reports installs.
 */
package unnamed;

/** The end of a package install: the VM it went to, its runtime generation, and its error (null when it worked). */
public final class InstallResult {
    public final String appId;
    public final long generation;
    public final Exception error;
    public final boolean silent;

    public InstallResult(String appId, long generation, Exception error, boolean silent) {
        this.appId = appId;
        this.generation = generation;
        this.error = error;
        this.silent = silent;
    }
}
