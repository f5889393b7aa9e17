/*
 * Immutable progress value with a percentage helper and a compact text form.
 */
package unnamed;

/** Progress of a VM's preparation: the install action, the install stage, the bytes done of all, the entries done. */
public final class LaunchConfig {
    public final InstallAction action;
    public final InstallStage stage;
    public final long progressBytes;
    public final long totalBytes;
    public final int entriesDone;

    public LaunchConfig(InstallAction action, InstallStage stage, long progressBytes, long totalBytes, int entriesDone) {
        this.action = action;
        this.stage = stage;
        this.progressBytes = progressBytes;
        this.totalBytes = totalBytes;
        this.entriesDone = entriesDone;
    }

    /** Bytes done in percent of all, 0 to 100. */
    public int percent() {
        // A zero or negative total gives 0 instead of dividing by zero.
        if (totalBytes <= 0) {
            return 0;
        }
        // For example, 512 bytes of 2048 gives 25; the result is clamped to 0..100 if the bytes
        // done pass the total.
        return (int) Math.max(0, Math.min(100, progressBytes * 100 / totalBytes));
    }

    public String describe() {
        // Joins action, stage, done bytes, total bytes and entries with slashes, for example
        // INSTALL/EXTRACTING/512/2048/3.
        return action + "/" + stage + "/" + progressBytes + "/" + totalBytes + "/" + entriesDone;
    }
}
