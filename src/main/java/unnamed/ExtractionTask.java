/*
 * Prepares a device profile's bundle on a worker thread and, when asked, launches the runtime,
 * reporting progress through the RuntimeManager. It registers itself as the manager's runner
 * thread and stops any running process. After each slow step it compares the manager's generation
 * counter with its own, so a newer request can supersede it silently. Failures are logged and
 * turned into a failed status only while this task is still current.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.dalbelix.app.x86_64.R;

import java.io.File;

public final class ExtractionTask implements Runnable
{
    public final RuntimeManager service;
    public final DeviceProfile request;
    /**
     * Value of the manager's generation counter when the task was made; the task acts only while
     * the counter still equals it.
     */
    public final long generation;
    public final boolean isRuntimeStart;
    public final String resourceKey;

    public ExtractionTask(RuntimeManager manager, long generation, DeviceProfile profile, String resourceKey, boolean isRuntimeStart) {
        service = manager;
        this.generation = generation;
        request = profile;
        this.resourceKey = resourceKey;
        this.isRuntimeStart = isRuntimeStart;
    }

    @Override
    public final void run() {
        RuntimeManager manager = service;
        long gen = generation;
        DeviceProfile profile = request;
        String key = resourceKey;
        boolean startRuntime = isRuntimeStart;
        // Published so the manager can reach this thread, for example to interrupt it; cleared
        // again in finally.
        manager.runnerThread = Thread.currentThread();
        try {
            try {
                // Any earlier process is stopped before the supersession check, so even a stale
                // task leaves nothing running.
                manager.stopProcess(false);
                // a newer request has superseded this one
                if (manager.generation.get() != gen) {
                    return;
                }
                manager.setActiveRuntime(profile);
                // Only group 0 profiles are saved and copied into activeRuntime; a save failure is
                // logged but does not stop extraction.
                if (profile.group == 0) {
                    try {
                        VmRepository.getInstance(manager.appContext).saveVm(profile);
                        manager.activeRuntime = profile.copy();
                    } catch (Exception e) {
                        manager.appendLog(StringDecoder.decode(new byte[]{}, "") + e + StringDecoder.decode(new byte[]{}, ""));
                    }
                }
                manager.setStatus(R.string.preparation_extract_title, true);
                
                Context context = manager.appContext;
                // Blocks until the bundle for this key is installed; output lines and completion
                // go back to the manager through the consumer and the listener, which carries this
                // generation.
                final File file = BundleInstaller.ensureInstalled(context, VmRepository.getInstance(context).getConfigFile(key), profile, false, new LineConsumer(manager, (byte) 1), new CompletionListener(manager, gen, (byte) 1));
                // Extraction can be long, so currency and the interrupt flag are checked again; if
                // either fails, control falls through to finally with no status set here.
                if (manager.generation.get() == gen && !Thread.currentThread().isInterrupted()) {
                    // Preparation-only requests end here as ready.
                    if (!startRuntime) {
                        manager.updateLaunchFlags(gen, false);
                        manager.setStatus(R.string.preparation_ready, false);
                        return;
                    }
                    manager.reapplyConfig(gen);
                    AssetCacheInstaller.installAssets(manager.appContext, file, new LineConsumer(manager, (byte) 1));
                    AppResources.ensureSymlink(file.toPath());
                    // Asset installation and the symlink are slow too, so currency is rechecked
                    // before launching.
                    if (manager.generation.get() != gen || Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    try {
                        manager.installAndRun(file, profile, gen, false);
                    } catch (RuntimeLaunchException e2) {
                        // on tier 0, retry the launch once in fallback mode
                        if (profile.tier != 0 || manager.generation.get() != gen) {
                            throw e2;
                        }
                        manager.stopProcess(false);
                        manager.appendLog(StringDecoder.decode(new byte[]{}, "") + e2.getCause() + StringDecoder.decode(new byte[]{}, ""));
                        manager.installAndRun(file, profile, gen, true);
                    }
                    manager.updateLaunchFlags(gen, false);
                    return;
                }
            } catch (Exception e3) {
                // Services are shut down only when no process exists; a shutdown failure is
                // attached to the original exception rather than replacing it.
                if (manager.process == null) {
                    try {
                        manager.shutdownServices();
                    } catch (RuntimeException e4) {
                        e3.addSuppressed(e4);
                    }
                }
                // A superseded task's failure is dropped so it cannot overwrite the status of the
                // newer request.
                if (manager.generation.get() == gen) {
                    manager.appendLog(StringDecoder.decode(new byte[]{}, "") + Log.getStackTraceString(e3) + StringDecoder.decode(new byte[]{}, ""));
                    manager.updateLaunchFlags(gen, true);
                    manager.setStatus(startRuntime ? R.string.runtime_start_failed : R.string.preparation_failed, false);
                }
            }
        } finally {
            manager.runnerThread = null;
            // Clears any pending interrupt so a later task on the same thread does not see it.
            Thread.interrupted();
            // A current task that ended with no process while the manager is busy sets the status
            // to stopped.
            if (manager.generation.get() == gen && manager.process == null && manager.busy) {
                manager.setStatus(R.string.runtime_stopped, false);
            }
        }
    }
}
