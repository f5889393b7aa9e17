/*
 * Runs one maintenance operation on a stored runtime, chosen by matching the operation string
 * against three values: reinstall in place, delete, or copy into a new runtime under a free name.
 * A shared lease on the runtime's path is held for the whole operation. The task compares
 * RuntimeManager.generation with the value captured at creation and aborts with
 * InterruptedIOException once they differ or the thread is interrupted. Results are logged, and
 * status and launch flags change only while the generation still matches, so a superseded task
 * does not overwrite newer state.
 */
package unnamed;

import android.content.Context;

import com.dalbelix.app.x86_64.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;

public final class FileOperationTask implements Runnable {
    public final VmRepository source;
    public final boolean clearPending;
    public final String operation;
    public final DeviceProfile item;
    public final String targetName;
    public final RuntimeManager host;

    /**
     * This is the manager's generation when the task was built, and any later change marks the
     * task as superseded.
     */
    public final long generation;
    public final String path;

    public FileOperationTask(RuntimeManager runtimeManager, String path, long generation, boolean clearPending, DeviceProfile runtime, String operation, VmRepository repository, String targetName) {
        this.host = runtimeManager;
        this.path = path;
        this.generation = generation;
        this.clearPending = clearPending;
        this.item = runtime;
        this.operation = operation;
        this.source = repository;
        this.targetName = targetName;
    }

    @Override // java.lang.Runnable
    public final void run() {
        RuntimeManager runtimeManager = this.host;
        String path = this.path;
        long generation = this.generation;
        boolean clearPending = this.clearPending;
        DeviceProfile runtime = this.item;
        String operation = this.operation;
        VmRepository vmRepository = this.source;
        String targetName = this.targetName;
        // The executing thread is published on the manager for as long as run lasts and is cleared
        // in the finally block.
        runtimeManager.runnerThread = Thread.currentThread();
        try {
            try {
                LockHandle lease = DocumentsHelper.acquireSharedLease(path);
                try {
                    // The same checkpoint is repeated before stopping the process, before changing
                    // the runtime, and before committing a copy, so a superseded or interrupted
                    // task stops at the next one.
                    if (runtimeManager.generation.get() != generation || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException(StringDecoder.decode(new byte[0], ""));
                    }
                    if (clearPending) {
                        runtimeManager.stopProcess(false);
                    }
                    if (runtimeManager.generation.get() != generation || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException(StringDecoder.decode(new byte[0], ""));
                    }
                    runtimeManager.setActiveRuntime(runtime);
                    runtimeManager.setStatus(operation.equals(StringDecoder.decode(new byte[0], "")) ? R.string.preparation_repair_title : R.string.runtime_maintenance, true);
                    if (!operation.equals(StringDecoder.decode(new byte[0], ""))) {
                        if (!operation.equals(StringDecoder.decode(new byte[0], ""))) {
                            if (!operation.equals(StringDecoder.decode(new byte[0], ""))) {
                                // An operation matching none of the three values is rejected
                                // before any runtime is created, deleted or reinstalled.
                                throw new IllegalArgumentException(StringDecoder.decode(new byte[0], ""));
                            }
                            if (!vmRepository.getConfigFile(path).isDirectory()) {
                                throw new IOException(StringDecoder.decode(new byte[0], ""));
                            }
                            // Without a given name, the copy takes the display name with the copy
                            // suffix. If that name is taken, numbered suffixes 2, 3 and upward are
                            // tried until one is free.
                            if (targetName == null) {
                                targetName = RuntimeManager.truncateWithSuffix(runtime.displayName, AppResources.sAppContext.getString(R.string.copy_suffix, new Object[0]));
                                int i = 2;
                                // Append an increasing number until the name is free.
                                while (RuntimeManager.containsRuntime(vmRepository, targetName)) {
                                    targetName = RuntimeManager.truncateWithSuffix(runtime.displayName, AppResources.sAppContext.getString(R.string.copy_number_suffix, Integer.valueOf(i)));
                                    i++;
                                }
                            } else if (RuntimeManager.containsRuntime(vmRepository, targetName)) {
                                // A given name that already exists is refused rather than altered.
                                throw new IllegalArgumentException(StringDecoder.decode(new byte[0], ""));
                            }
                            // commitVm runs only after every step below succeeds, and any
                            // Exception instead deletes the new profile by its userId.
                            DeviceProfile copy = vmRepository.createVm(targetName);
                            try {
                                // The profile's own settings; cpu/memory/storage/sound/network/root/system/locale/zone
                                // fields the copy named do not exist on DeviceProfile.
                                copy.screenWidth = runtime.screenWidth;
                                copy.screenHeight = runtime.screenHeight;
                                copy.densityDpi = runtime.densityDpi;
                                copy.tier = runtime.tier;
                                copy.model = runtime.model;
                                copy.manufacturer = runtime.manufacturer;
                                copy.tags.addAll(runtime.tags);
                                Context context = runtimeManager.appContext;
                                File configFile = vmRepository.getConfigFile(copy.userId);
                                LineConsumer output = new LineConsumer(runtimeManager, (byte) 1);

                                File installedDir;
                                // Holding the BundleInstaller class lock serializes this install
                                // with any other code that locks that class.
                                synchronized (BundleInstaller.class) {
                                    installedDir = BundleInstaller.ensureInstalled(context, configFile, copy, false, output, null);
                                }

                                Path sourceDir = vmRepository.getConfigFile(path).toPath();
                                Path destinationDir = installedDir.toPath();
                                LineConsumer consumer = new LineConsumer(runtimeManager, (byte) 1);
                                // The source runtime's directory is copied over the freshly
                                // installed one, replacing its contents.
                                AppResources.replaceDirectoryWithCopy(sourceDir, destinationDir, consumer);

                                output = new LineConsumer(runtimeManager, (byte) 1);
                                AssetCacheInstaller.installAssets(runtimeManager.appContext, installedDir, output);

                                if (runtimeManager.generation.get() != generation || Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedIOException(StringDecoder.decode(new byte[0], ""));
                                }
                                vmRepository.commitVm(copy);
                            } catch (Exception e) {
                                try {
                                    vmRepository.deleteVm(copy.userId);
                                    vmRepository.saveVmOrder(path);
                                } catch (Exception e2) {
                                    // A cleanup failure is attached as suppressed, so the original
                                    // exception is the one rethrown.
                                    e.addSuppressed(e2);
                                }
                                throw e;
                            }
                        } else {
                            // The log stream is closed and nulled before deletion so the manager
                            // keeps no open stream for a runtime that is then removed.
                            FileOutputStream outputStream = runtimeManager.logStream;
                            if (outputStream != null) {
                                outputStream.close();
                                runtimeManager.logStream = null;
                            }
                            vmRepository.deleteVm(path);
                            runtimeManager.activeRuntime = null;
                        }
                    } else {
                        // The reinstall path installs into the existing directory with the true
                        // flag and a CompletionListener bound to this generation. It then
                        // reapplies the configuration and installs assets.
                        BundleInstaller.ensureInstalled(runtimeManager.appContext, vmRepository.getConfigFile(path), runtime, true, new LineConsumer(runtimeManager, (byte) 1), new CompletionListener(runtimeManager, generation, (byte) 0));
                        runtimeManager.reapplyConfig(generation);
                        AssetCacheInstaller.installAssets(runtimeManager.appContext, vmRepository.getConfigFile(path), new LineConsumer(runtimeManager, (byte) 1));
                    }
                    runtimeManager.appendLog(StringDecoder.decode(new byte[0], "") + operation + StringDecoder.decode(new byte[0], "") + path + StringDecoder.decode(new byte[0], ""));
                    if (runtimeManager.generation.get() == generation) {
                        runtimeManager.updateLaunchFlags(generation, false);
                        runtimeManager.setStatus(R.string.runtime_operation_done, false);
                    }
                } catch (Throwable th) {
                    try {
                        // The lease is closed on success and failure alike, and a close failure is
                        // kept only as suppressed.
                        lease.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                lease.close();
            } catch (Exception e5) {
                runtimeManager.appendLog(StringDecoder.decode(new byte[0], "") + e5 + StringDecoder.decode(new byte[0], ""));
                if (runtimeManager.generation.get() == generation) {
                    runtimeManager.updateLaunchFlags(generation, true);
                    runtimeManager.setStatus(R.string.runtime_operation_failed, false);
                }
            }
        } finally {
            runtimeManager.runnerThread = null;
            // Clears the interrupt status so it does not carry over to whatever the thread runs
            // next.
            Thread.interrupted();
            if (runtimeManager.generation.get() == generation && runtimeManager.busy) {
                runtimeManager.setStatus(R.string.runtime_stopped, false);
            }
            // Roots are notified whether the operation succeeded, failed or was superseded.
            DocumentsHelper.notifyRootsChanged(runtimeManager.appContext);
        }
    }
}
