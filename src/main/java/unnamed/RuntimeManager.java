/*
 * Runs one guest runtime at a time as a lazily created singleton that holds status, launch
 * progress, the runtime Process and a rotating log, with a single-thread executor doing launch,
 * stop and power work off the main thread. Each start or stop bumps the generation counter.
 * installAndRun and the launch-update methods compare the generation they were issued for against
 * it and drop out once it has moved on, so a stop or newer start cancels stale work. installAndRun
 * writes files, starts guest services and the display bridge, then the runtime process and a
 * monitor thread. stopProcess and shutdownServices tear services down in a fixed order, collecting
 * failures through runSafely.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import com.dalbelix.app.apps.GuestControl;
import com.dalbelix.app.hardware.HardwareManager;
import com.dalbelix.app.hardware.camera.HostCameraManager;
import com.dalbelix.app.runtime.DisplayBridge;
import com.dalbelix.app.x86_64.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;

public final class RuntimeManager {
    /**
     * Created once by getInstance while the class lock is held.
     */
    public static RuntimeManager instance;

    public final Context appContext;
    /**
     * A single worker thread, so the startup task, extraction, stop and power tasks run strictly
     * one after another in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so it can be iterated while other threads add or remove entries.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
    /**
     * Request counter, incremented by startRuntime and stopRuntime; a task whose captured value no
     * longer matches it stops doing work.
     */
    public final AtomicLong generation = new AtomicLong();
    /**
     * In-memory tail of the log, capped in appendLog and cleared in setActiveRuntime; only touched
     * under this object's lock.
     */
    public final StringBuilder logBuffer = new StringBuilder();

    /**
     * Guard checked by scheduleUpdate so that only one delayed update is posted at a time.
     */
    public boolean updateScheduled;
    public FileOutputStream logStream;
    /**
     * Bytes in the current log file, seeded from the file length when the stream is opened and
     * used for the rotation check.
     */
    public long logBytes;
    /**
     * Once a file write fails, file logging stays off until setActiveRuntime resets this; logcat
     * and the buffer keep working.
     */
    public boolean logFailed;

    /**
     * Holds a string resource id; isStopping and logFailure read it to decide what the runtime is
     * doing.
     */
    public volatile int statusCode = R.string.runtime_not_started;
    public volatile String statusMessage = StringDecoder.decode(new byte[]{}, "");
    public volatile boolean busy;
    public volatile boolean ready;
    /**
     * A copy taken in setActiveRuntime; its userId selects the log file and answers getActiveName.
     */
    public volatile DeviceProfile activeRuntime;
    /**
     * Replaced as a whole rather than mutated, so readers take a local copy first because it may
     * become null at any time.
     */
    public volatile LaunchState pendingLaunch;
    public volatile Process process;
    public volatile Thread runnerThread;

    /**
     * Record of the launch that reached the display bridge; its timestamp identifies that launch
     * for onGraphicsFailed and updateTarget.
     */
    public volatile StatusRecord activeLaunch;
    public volatile GpuServiceConnection graphicsSession;
    /**
     * Last target passed to updateTarget, so a repeated id does not queue a second HostPowerTask.
     */
    public long lastTargetId;

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an Activity.
     */
    public static synchronized RuntimeManager getInstance(Context context) {
        if (instance == null) instance = new RuntimeManager(context);
        return instance;
    }

    public RuntimeManager(Context context) {
        appContext = context.getApplicationContext();
        // Queued as the executor's first task, so it runs before any launch or stop task submitted
        // later.
        executor.execute(new DispatchRunnable(this, (byte) 2));
    }

    public final synchronized void scheduleUpdate() {
        // 合并短时间内的多次更新请求，延迟 100 ms 后在主线程统一处理。
        if (updateScheduled) return;
        // Set under the lock before posting, so concurrent callers inside the 100 ms window return
        // early instead of posting again.
        updateScheduled = true;
        mainHandler.postDelayed(new DispatchRunnable(this, (byte) 0), 100L);
    }

    /**
     * Returns the first failure seen, with later ones attached as suppressed; for example, if step
     * one throws A and step three throws B, the caller receives A carrying B.
     */
    public final RuntimeException runSafely(String name, Runnable action, RuntimeException pending) {
        // 某一步清理抛出异常时记录下来并继续执行后续步骤，最后统一抛出。
        try { action.run(); }
        catch (RuntimeException error) {
            appendLog(new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(name).append(StringDecoder.decode(new byte[]{}, "")).append(error).append(StringDecoder.decode(new byte[]{}, "")).toString());
            if (pending == null) pending = error;
            else pending.addSuppressed(error);
        }
        return pending;
    }

    /**
     * Runs the three service shutdown steps and the DispatchRunnable step in order, each even if
     * an earlier one threw, and clears activeLaunch before rethrowing, so a failed shutdown still
     * leaves no active launch.
     */
    public final void shutdownServices() {
        RuntimeException error = runSafely(StringDecoder.decode(new byte[]{}, ""), new ServiceShutdownTask((byte) 17), null);
        RuntimeException error1 = runSafely(StringDecoder.decode(new byte[]{}, ""), new ServiceShutdownTask((byte) 18), error);
        RuntimeException error2 = runSafely(StringDecoder.decode(new byte[]{}, ""), new ServiceShutdownTask((byte) 16), error1);
        RuntimeException error3 = runSafely(StringDecoder.decode(new byte[]{}, ""), new DispatchRunnable(this, (byte) 1), error2);
        activeLaunch = null;
        if (error3 != null) {
            throw error3;
        }
    }

    public final void installAndRun(File vmDirectory, DeviceProfile request, long requestGeneration, boolean cpuFallback) throws ErrnoException, IOException, InterruptedException, JSONException, RuntimeLaunchException {
        // A stop or a newer start since this task was queued, or an interrupt of this thread, ends
        // the launch before anything runs.
        if (generation.get() != requestGeneration || Thread.currentThread().isInterrupted()) return;
        // On the CPU fallback re-run the native check and the status message reset are skipped.
        if (!cpuFallback) {
            statusMessage = "";
            Context context = appContext;
            LineConsumer output = new LineConsumer(this, (byte) 0);
            // Output goes to a temp file instead of a pipe, so the child can never block on a full
            // pipe while this thread only polls for exit.
            File outputFile = File.createTempFile(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), context.getCacheDir());
            // 运行原生检查程序（最长 5 秒），退出码和输出交给 output。
            Process checkProcess = null;
            try {
                File executable = new File(context.getApplicationInfo().nativeLibraryDir, StringDecoder.decode(new byte[]{}, ""));
                checkProcess = new ProcessBuilder(executable.toString(), StringDecoder.decode(new byte[]{}, ""))
                        .redirectErrorStream(true).redirectOutput(outputFile).start();
                // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so
                // the 5000 ms budget cannot be stretched or cut by a clock adjustment.
                long deadline = SystemClock.elapsedRealtime() + 5000L;
                while (!checkProcess.waitFor(20L, TimeUnit.MILLISECONDS)) {
                    // The isAlive re-check avoids failing a child that exited just as the deadline
                    // passed; on a real timeout the finally block kills it.
                    if (SystemClock.elapsedRealtime() >= deadline && checkProcess.isAlive()) {
                        output.accept(StringDecoder.decode(new byte[]{}, ""));
                        throw new IOException(StringDecoder.decode(new byte[]{}, ""));
                    }
                }
                int exitValue = checkProcess.exitValue();
                output.accept(StringDecoder.decode(new byte[]{}, "") + exitValue + StringDecoder.decode(new byte[]{}, ""));
                // A nonzero exit aborts the launch with the code in the message.
                if (exitValue != 0) {
                    throw new IOException(StringDecoder.decode(new byte[]{}, "") + exitValue);
                }
            } finally {
                // Runs on success, timeout or exception alike: a child still alive is killed and
                // its three streams closed, ignoring close errors.
                if (checkProcess != null) {
                    if (checkProcess.isAlive()) checkProcess.destroyForcibly();
                    try { checkProcess.getOutputStream().close(); } catch (IOException ignored) {}
                    try { checkProcess.getInputStream().close(); } catch (IOException ignored) {}
                    try { checkProcess.getErrorStream().close(); } catch (IOException ignored) {}
                }
                try {
                    try (RandomAccessFile reader = new RandomAccessFile(outputFile, StringDecoder.decode(new byte[]{}, ""))) {
                        // Reads at most the first 16384 bytes, so a 20000-byte capture yields
                        // 16384 bytes and a multibyte character cut at the end decodes as a
                        // replacement character.
                        byte[] bytes = new byte[(int) Math.min(reader.length(), 16384L)];
                        reader.readFully(bytes);
                        output.accept(new String(bytes, StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        // A read failure is reported as a message rather than thrown, so it does
                        // not replace the check's own exception.
                        output.accept(StringDecoder.decode(new byte[]{}, ""));
                    }
                } finally {
                    // If deletion fails now, the file is left for deleteOnExit.
                    if (!outputFile.delete()) outputFile.deleteOnExit();
                }
            }
        }
        // Checked again because the native check can take up to five seconds.
        if (generation.get() != requestGeneration || Thread.currentThread().isInterrupted()) return;
        ZoneInfoInstaller.install(appContext, vmDirectory, new LineConsumer(this, (byte) 1));
        // A failure moving state files is only logged; the launch continues.
        try { EndpointResolver.moveStateFiles(vmDirectory); } catch (Exception error) { appendLog(new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(error).append(StringDecoder.decode(new byte[]{}, "")).toString()); }
        if (cpuFallback) setStatus(R.string.gpu_fallback_cpu, true);

        // Builds the stream profile from the request's display values, tier and cpuFallback and
        // writes it into the VM directory; mode 1 selects the GPU path further down.
        StatusRecord resolved = new DisplayProfile(request.smallestWidth, request.lockFlag, request.screenWidth, request.screenHeight, request.densityDpi, request.refreshRate).buildStreamInfo(appContext, request.tier, cpuFallback).updateFile(vmDirectory);
        AppInitializer initializer = AppInitializer.getInstance(appContext);
        initializer.prepare(vmDirectory);
        boolean graphicsEnabled = resolved.mode == 1;

        Path directoryPath = vmDirectory.toPath();
        Path marker = directoryPath.resolve(StringDecoder.decode(new byte[]{}, ""));
        // NOFOLLOW_LINKS makes a symlink at this name count as not a directory, so it stops the
        // launch with an error log and a plain return.
        if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(marker);
        if (!Files.isDirectory(marker, LinkOption.NOFOLLOW_LINKS)) {
            ErrorLogger.error(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        BundleInstaller.addEntry(directoryPath, marker, 0755);
        Path markerFile = marker.resolve(StringDecoder.decode(new byte[]{}, ""));
        if (Files.exists(markerFile, LinkOption.NOFOLLOW_LINKS) && !Files.isRegularFile(markerFile, LinkOption.NOFOLLOW_LINKS)) {
            ErrorLogger.error(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        // Opened without following symlinks and truncated, then filled with one zero byte; a short
        // write becomes an IOException.
        try (SeekableByteChannel out = Files.newByteChannel(
                markerFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS)) {
            if (out.write(ByteBuffer.wrap(new byte[]{0})) != 1) {
                throw new IOException(StringDecoder.decode(new byte[]{}, ""));
            }
        }
        BundleInstaller.addEntry(directoryPath, markerFile, 0666);
        Path manifest = marker.resolve(StringDecoder.decode(new byte[]{}, ""));
        if (Files.exists(manifest, LinkOption.NOFOLLOW_LINKS) && !Files.isRegularFile(manifest, LinkOption.NOFOLLOW_LINKS)) {
            ErrorLogger.error(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        // The inode-based path of an existing manifest is captured before replacement so its entry
        // can be removed after the move.
        Path replacedFile = Files.exists(manifest, LinkOption.NOFOLLOW_LINKS)
                ? BundleInstaller.inodePath(directoryPath, Os.lstat(manifest.toString())) : null;
        // The temp file sits in the same directory as the manifest, so ATOMIC_MOVE is a single
        // rename and readers see either the old or the new content, never a partial file.
        Path temp = Files.createTempFile(marker, StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
        Path tempFile = BundleInstaller.inodePath(directoryPath, Os.lstat(temp.toString()));
        boolean finished = false;
        try {
            try (FileOutputStream out = new FileOutputStream(temp.toFile())) {
                String sentinel = graphicsEnabled
                        ? StringDecoder.decode(new byte[]{}, "")
                        : StringDecoder.decode(new byte[]{}, "");
                out.write(sentinel.getBytes(StandardCharsets.US_ASCII));
                // Synced before the rename so the content is on disk before it becomes visible
                // under the manifest name.
                out.getFD().sync();
            }
            BundleInstaller.addEntry(directoryPath, temp, 0644);
            Files.move(temp, manifest, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Set right after the move: the temp inode now backs the manifest, so the finally
            // block must not delete its inode path.
            finished = true;
            if (replacedFile != null) Files.deleteIfExists(replacedFile);
            // Syncing the directory makes the rename itself durable.
            BundleInstaller.syncDirectory(marker);
        } finally {
            // A no-op after a successful move; on failure it removes the leftover temp file.
            Files.deleteIfExists(temp);
            if (!finished) Files.deleteIfExists(tempFile);
        }
        BundleInstaller.writeVersionFile(vmDirectory, resolved, request.group, initializer, request.pinned);
        // Reset for this launch; onGraphicsFailed allows the CPU fallback only while this is still
        // false.
        ready = false;
        if (resolved.mode == 1) {
            try {
                // The callback carries this launch's generation and record, so a later failure can
                // be matched to the launch it belongs to.
                graphicsSession = GpuServiceConnection.connect(
                        appContext, vmDirectory, resolved,
                        new GraphicsFailureCallback(this, vmDirectory, request, requestGeneration, resolved));
            } catch (Exception error) {
                // Restores the interrupt flag before wrapping, so the runner thread still sees it
                // was interrupted.
                if (error instanceof InterruptedException) Thread.currentThread().interrupt();
                throw new RuntimeLaunchException(StringDecoder.decode(new byte[]{}, ""), error);
            }
        }
        GuestControl.start(appContext, vmDirectory, resolved.timestamp);
        HardwareManager.startSession(appContext, vmDirectory, request, executor);
        // Passes the resolved geometry and this app's pid; a false result logs a warning and ends
        // the launch before the runtime process starts, with activeLaunch left as it was.
        if (!DisplayBridge.start(vmDirectory.toString(), new int[]{
                resolved.width, resolved.height, resolved.dpi,
                resolved.fps, resolved.lockFlag, android.os.Process.myPid()},
                resolved.timestamp, graphicsSession)) {
            ErrorLogger.warn(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        // Set only after the bridge started, so updateTarget and onGraphicsFailed act only on
        // launches that got this far.
        activeLaunch = resolved;
        appendLog(new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(resolved.width + StringDecoder.decode(new byte[]{}, "") + resolved.height + StringDecoder.decode(new byte[]{}, "") + resolved.dpi + StringDecoder.decode(new byte[]{}, "") + resolved.fps + StringDecoder.decode(new byte[]{}, "")).append(StringDecoder.decode(new byte[]{}, "")).append(resolved.mode).append(StringDecoder.decode(new byte[]{}, "")).toString());
        appendLog(new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(resolved.region.describe()).append(StringDecoder.decode(new byte[]{}, "")).toString());

        String nativeLibraryDir = appContext.getApplicationInfo().nativeLibraryDir;
        ProcessBuilder commandBuilder = new ProcessBuilder(new File(nativeLibraryDir, StringDecoder.decode(new byte[]{}, "")).toString(), vmDirectory.toString(), nativeLibraryDir, StringDecoder.decode(new byte[]{}, "")).redirectErrorStream(true);
        // Stored in the field before the generation check so stopProcess can find and stop it.
        Process startedProcess = process = commandBuilder.start();
        // A stop or new start that arrived while the process was being created shuts it down; with
        // force false, stopProcess gives up if the host camera does not close.
        if (generation.get() != requestGeneration) {
            stopProcess(false);
            return;
        }
        setStatus(cpuFallback ? R.string.runtime_running_cpu : R.string.runtime_running, false);

        // A dedicated monitor thread per launch, carrying the process, generation and record it
        // watches.
        new Thread(new ProcessMonitor(this, startedProcess, requestGeneration, resolved), StringDecoder.decode(new byte[]{}, "")).start();
        if (graphicsSession != null) {
            // With a GPU session, a retry task runs on the main thread after 500 ms, with a
            // deadline 180000 ms (three minutes) from now.
            mainHandler.postDelayed(new LaunchRetryRunnable(this, requestGeneration, resolved.timestamp, SystemClock.elapsedRealtime() + 180000L, vmDirectory, request), 500L);
        }
    }

    /**
     * Replaces any pending state with a fresh PREPARING entry with zero progress and all flags
     * false, then marks the runtime busy.
     */
    public final void prepareLaunch(DeviceProfile request, long requestGeneration, int statusResId, boolean allowCpuFallback) {
        pendingLaunch = new LaunchState(requestGeneration, request.userId, request.displayName, statusResId,
                new LaunchConfig(InstallAction.DEFAULT, InstallStage.PREPARING, 0L, 0L, 0),
                allowCpuFallback, false, false);
        setStatus(statusResId, true);
    }

    /**
     * The generation is bumped first so in-flight tasks see a mismatch. The runner thread is
     * interrupted, and the stop task queues behind any work already on the executor.
     */
    public final synchronized void stopRuntime(StopListener listener) {
        generation.incrementAndGet();
        pendingLaunch = null;
        Thread thread = runnerThread;
        if (thread != null) {
            thread.interrupt();
        }
        setStatus(R.string.runtime_stopping, true);
        executor.execute(new StopRuntimeTask(this, listener, (byte) 12));
    }

    /**
     * Keeps the progress counters and action and moves the stage to STARTING; the read here is
     * unlocked, so updateLaunchConfig checks the generation again under the lock.
     */
    public final void reapplyConfig(long requestGeneration) {
        LaunchState current = pendingLaunch;
        if (current == null || current.generation != requestGeneration) return;
        LaunchConfig config = current.config;
        updateLaunchConfig(requestGeneration, new LaunchConfig(config.action, InstallStage.STARTING,
                config.progressBytes, config.totalBytes, config.entriesDone));
    }

    /**
     * Drops updates from a stale generation. A log line is written only when stage or action
     * changes, so byte-progress updates do not flood the log, and the status is always refreshed
     * as busy.
     */
    public final synchronized void updateLaunchConfig(long requestGeneration, LaunchConfig config) {
        LaunchState current = pendingLaunch;
        if (generation.get() != requestGeneration || current == null || current.generation != requestGeneration) return;
        pendingLaunch = current.withConfig(config, /*ready=*/false, /*cpuFallback=*/false);
        LaunchConfig previous = current.config;
        if (previous.stage != config.stage || previous.action != config.action) {
            appendLog(StringDecoder.decode(new byte[]{}, "") + config.stage + StringDecoder.decode(new byte[]{}, "") + config.action + StringDecoder.decode(new byte[]{}, "") + config.progressBytes + StringDecoder.decode(new byte[]{}, "") + config.totalBytes + StringDecoder.decode(new byte[]{}, "") + config.entriesDone + StringDecoder.decode(new byte[]{}, ""));
        }
        setStatus(pendingLaunch.statusCode, /*busy=*/true);
    }

    /**
     * Keeps the current config, sets withConfig's first flag to true and its second to
     * launchReady, and only schedules a UI update; the status code is untouched.
     */
    public final synchronized void updateLaunchFlags(long requestGeneration, boolean launchReady) {
        LaunchState current = pendingLaunch;
        if (generation.get() != requestGeneration || current == null || current.generation != requestGeneration) return;
        pendingLaunch = current.withConfig(current.config, true, launchReady);
        scheduleUpdate();
    }

    /**
     * Logs the message with its full stack trace; the status becomes start failed only when no
     * process is alive and nothing is busy, so a running or in-progress state is not overwritten.
     */
    public final void logFailure(String message, RuntimeException error) {
        appendLog(new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(message).append(StringDecoder.decode(new byte[]{}, ""))
                .append(Log.getStackTraceString(error)).append(StringDecoder.decode(new byte[]{}, "")).toString());
        if (!isProcessAlive() && !busy) setStatus(R.string.runtime_start_failed, /*busy=*/false);
    }

    /**
     * With a live process, waits for the host camera to close first; without force, an open camera
     * cancels the stop with a warning, and with force it is logged and the stop goes on.
     */
    public final void stopProcess(boolean force) {
        if (isProcessAlive()) {
            if (!HostCameraManager.awaitClosed()) {
                if (!force) {
                    ErrorLogger.warn(StringDecoder.decode(new byte[]{}, ""));
                    return;
                }
                appendLog(StringDecoder.decode(new byte[]{}, ""));
            }
        }
        // Two service steps and the clearing of activeLaunch come before the process is stopped;
        // the remaining two steps come after it.
        RuntimeException error = runSafely(StringDecoder.decode(new byte[]{}, ""), new ServiceShutdownTask((byte) 17), null);
        RuntimeException error1 = runSafely(StringDecoder.decode(new byte[]{}, ""), new ServiceShutdownTask((byte) 18), error);
        activeLaunch = null;
        Process current = process;
        // Without a process, the remaining steps run at once and any collected failure is
        // rethrown.
        if (current == null) {
            RuntimeException error2 = runSafely(StringDecoder.decode(new byte[]{}, ""), new ServiceShutdownTask((byte) 16), error1);
            RuntimeException error3 = runSafely(StringDecoder.decode(new byte[]{}, ""), new DispatchRunnable(this, (byte) 1), error2);
            if (error3 != null) {
                throw error3;
            }
        } else {
            // Asks the process to exit by writing a fixed ASCII command to its stdin and closing
            // it; if that write fails, destroy() is used instead.
            if (current.isAlive()) {
                try {
                    current.getOutputStream()
                            .write(StringDecoder.decode(new byte[]{}, "").getBytes(StandardCharsets.US_ASCII));
                    current.getOutputStream().flush();
                    current.getOutputStream().close();
                } catch (IOException e) {
                    if (current.isAlive()) {
                        current.destroy();
                    }
                }
            }
            boolean exited;
            try {
                // Waits up to 8 seconds; an interrupt is rethrown unchanged through sneakyThrow
                // because this method declares no checked exceptions.
                exited = current.waitFor(8L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
            // On timeout the earlier shutdown failure becomes the cause, and the last two steps do
            // not run, so the process field stays set.
            if (!exited) {
                throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""), error1);
            }
            // Cleared only if unchanged, so a process stored by another launch in the meantime is
            // kept.
            if (process == current) {
                process = null;
            }
            RuntimeException error2 = runSafely(StringDecoder.decode(new byte[]{}, ""), new ServiceShutdownTask((byte) 16), error1);
            RuntimeException error3 = runSafely(StringDecoder.decode(new byte[]{}, ""), new DispatchRunnable(this, (byte) 1), error2);
            if (error3 != null) {
                throw error3;
            }
        }
    }

    /**
     * Acts only when generation, launch timestamp and an open graphics session all match, so
     * failures from earlier launches are ignored. Whether a CPU fallback is allowed is decided
     * before stopping, from tier 0 and ready being false.
     */
    public final void onGraphicsFailed(File vmDirectory, DeviceProfile request, long requestGeneration, long timestamp, Throwable cause) {
        StatusRecord current = activeLaunch;
        if (generation.get() == requestGeneration && current != null && current.timestamp == timestamp && graphicsSession != null) {
            boolean fallbackAllowed = request.tier == 0 && !ready;
            try {
                setStatus(R.string.runtime_stopping_graphics, true);
                appendLog(StringDecoder.decode(new byte[]{}, "") + timestamp
                        + StringDecoder.decode(new byte[]{}, "")
                        + cause + StringDecoder.decode(new byte[]{}, ""));
                // Forced, so an open host camera cannot block the stop after a graphics failure.
                stopProcess(true);
                // If nothing else stopped or restarted meanwhile, either relaunches with
                // cpuFallback true, which skips the native check and shows the fallback status, or
                // reports that graphics exited.
                if (generation.get() == requestGeneration) {
                    if (fallbackAllowed) {
                        appendLog(StringDecoder.decode(new byte[]{}, ""));
                        installAndRun(vmDirectory, request, requestGeneration, true);
                        return;
                    }
                    setStatus(R.string.runtime_graphics_exited, false);
                    return;
                }
            } catch (Exception error) {
                // Any failure while stopping or relaunching is logged and shown as a graphics stop
                // failure instead of propagating.
                appendLog(new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(error)
                        .append(StringDecoder.decode(new byte[]{}, "")).toString());
                setStatus(R.string.runtime_graphics_stop_failed, false);
            }
        }
    }

    /**
     * Going idle with no live process also clears the repository's selected VM.
     */
    public final void setStatus(int resId, boolean active) {
        statusCode = resId;
        busy = active;
        if (!active && !isProcessAlive()) VmRepository.getInstance(appContext).setSelectedId(null);
        scheduleUpdate();
    }

    public final String getActiveName() {
        return activeRuntime == null ? null : activeRuntime.userId;
    }

    /**
     * Closing the stream makes the next appendLog open the new runtime's log file; if close
     * throws, the IOException propagates and the other fields are left as they were.
     */
    public final synchronized void setActiveRuntime(DeviceProfile runtime) throws IOException {
        FileOutputStream stream = logStream;
        if (stream != null) {
            stream.close();
        }
        logStream = null;
        logBytes = 0L;
        logFailed = false;
        logBuffer.setLength(0);
        activeRuntime = runtime.copy();
    }

    public final boolean isProcessAlive() {
        Process current = process;
        return current != null && current.isAlive();
    }

    /**
     * False while stopping; otherwise true for the live active runtime, or for a pending launch of
     * that user that has startAfter set and has not failed.
     */
    public final boolean isActiveRuntime(String userId) {
        if (isStopping()) return false;
        LaunchState pending = pendingLaunch;
        return (userId.equals(getActiveName()) && isProcessAlive())
                || (pending != null && userId.equals(pending.userId) && pending.startAfter && !pending.failed);
    }

    /**
     * Under the lock, ignores ids that do not match the active launch, a dead process, or a repeat
     * of the last id, then queues one HostPowerTask with the current generation and active name.
     */
    public final void updateTarget(long targetId) {
        synchronized (this) {
            StatusRecord current = activeLaunch;
            if (current == null || current.timestamp != targetId || !isProcessAlive()
                    || lastTargetId == targetId) {
                return;
            }
            lastTargetId = targetId;
            long currentGeneration = generation.get();
            String activeName = getActiveName();
            executor.execute(new HostPowerTask(this, currentGeneration, targetId, activeName));
        }
    }

    public final void startRuntime(String userId, boolean interactive, boolean restart) {
        // Any launch already in progress makes this a no-op.
        if (busy) {
            return;
        }
        // An interactive request while a process runs without restart only refreshes the UI for
        // the same runtime, and is refused with a warning for a different one.
        if (interactive && isProcessAlive() && !restart) {
            if (userId.equals(getActiveName())) {
                scheduleUpdate();
                return;
            }
            ErrorLogger.warn(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        DeviceProfile request = VmRepository.getInstance(appContext).getVm(userId);
        if (request != null) {
            busy = true;
            // busy is set before the new generation so further calls return early; CPU fallback is
            // allowed only for interactive starts.
            long requestGeneration = generation.incrementAndGet();
            pendingLaunch = null;
            prepareLaunch(request, requestGeneration, R.string.preparation_extract_title, interactive);
            if (interactive) {
                VmRepository.getInstance(appContext).setSelectedId(userId);
            }
            executor.execute(new ExtractionTask(this, requestGeneration, request, userId, interactive));
            scheduleUpdate();
            return;
        }
        ErrorLogger.info(StringDecoder.decode(new byte[]{}, ""));
    }

    public static boolean containsRuntime(VmRepository repository, String displayName) {
        // Linear scan comparing displayName exactly; each list item must be a DeviceProfile or the
        // cast throws.
        for (Object item : repository.listVms()) if (((DeviceProfile) item).displayName.equals(displayName)) return true;
        return false;
    }

    /**
     * The result is at most 40 code points before trimming: a 3-code-point suffix and a
     * 50-code-point value keep 37 code points. A suffix over 40 code points makes keep negative,
     * and offsetByCodePoints then throws IndexOutOfBoundsException.
     */
    public static String truncateWithSuffix(String value, String suffix) {
        // 按码点计数截断，避免拆开代理对。
        int length = value.codePointCount(0, value.length());
        int keep = Math.min(40 - suffix.codePointCount(0, suffix.length()), length);
        // Trimming after the cut can shorten the result below the limit.
        return value.substring(0, value.offsetByCodePoints(0, keep)).trim() + suffix;
    }

    public final boolean isStopping() {
        return statusCode == R.string.runtime_stopping || statusCode == R.string.runtime_stopping_graphics;
    }

    /**
     * Each message is appended whole, and the buffer then drops its oldest characters down to the
     * last 32768.
     */
    public final synchronized void appendLog(String message) {
        // 内存缓冲只保留最近 32 KiB；日志文件超过 8 MiB 时改名为备份文件并重新开始写。
        logBuffer.append(message);
        int maxLength = 32 * 1024;
        if (logBuffer.length() > maxLength) logBuffer.delete(0, logBuffer.length() - maxLength);
        Log.i(StringDecoder.decode(new byte[]{}, ""), message.trim());
        if (!logFailed) {
            try {
                // Logs go to the active runtime's state file, or to a fixed file in the app files
                // directory when there is none.
                File file = activeRuntime == null ? new File(appContext.getFilesDir(), StringDecoder.decode(new byte[]{}, ""))
                        : VmRepository.getInstance(appContext).getStateFile(activeRuntime.userId);
                // Opened lazily in append mode, with the byte count seeded from the existing file
                // size.
                if (logStream == null) {
                    logBytes = file.length();
                    logStream = new FileOutputStream(file, true);
                }
                byte[] encoded = message.getBytes(StandardCharsets.UTF_8);
                long maxFileBytes = 8L * 1024L * 1024L;
                // Counted in UTF-8 bytes: at 8388000 bytes written, a 700-byte message exceeds
                // 8388608 and triggers rotation before it is written.
                if (logBytes + encoded.length > maxFileBytes) {
                    logStream.close();
                    logStream = null;
                    File backup = new File(file.getParentFile(), StringDecoder.decode(new byte[]{}, ""));
                    // An existing backup is deleted first; a failed delete or rename raises
                    // IOException, which turns file logging off.
                    if ((backup.exists() && !backup.delete()) || !file.renameTo(backup)) {
                        throw new IOException(StringDecoder.decode(new byte[]{}, ""));
                    }
                    logStream = new FileOutputStream(file);
                    logBytes = 0L;
                }
                logStream.write(encoded);
                logBytes += encoded.length;
            } catch (Exception error) {
                // Any failure turns file logging off and closes the stream; logcat and the buffer
                // keep receiving messages.
                logFailed = true;
                if (logStream != null) try { logStream.close(); } catch (IOException ignored) {}
                logStream = null;
                Log.e(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), error);
            }
        }
        scheduleUpdate();
    }

    // 绕过受检异常声明，原样抛出。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T erases to Throwable, so the cast never fails at runtime; the RuntimeException return
        // type lets callers write throw sneakyThrow(e) to end the path for the compiler.
        throw (T) thrown;
    }
}
