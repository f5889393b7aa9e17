/*
 * Carries a launch's root folder, profile, generation and status record to
 * RuntimeManager.onGraphicsFailed when the GPU service connection fails.
 */
package unnamed;

import java.io.File;

/** Hands a GPU service failure of one launch to RuntimeManager.onGraphicsFailed on the runtime executor. */
public final class GraphicsFailureCallback implements ErrorListener {
    public final RuntimeManager manager;
    public final File vmRoot;
    public final DeviceProfile profile;
    public final long generation;
    public final StatusRecord record;

    public GraphicsFailureCallback(RuntimeManager manager, File vmRoot, DeviceProfile profile, long generation, StatusRecord record) {
        this.manager = manager;
        this.vmRoot = vmRoot;
        this.profile = profile;
        this.generation = generation;
        this.record = record;
    }

    @Override
    public void accept(Exception exception) {
        // The handler runs on manager.executor and not on the reporting thread. record.timestamp
        // is read when the task runs there, not when accept is called.
        manager.executor.execute(() -> manager.onGraphicsFailed(vmRoot, profile, generation, record.timestamp, exception));
    }
}
