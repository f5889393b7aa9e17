/*
 * Polls on the main handler every 500 ms to see whether one launch attempt's graphics session is
 * ready. A run exits without rescheduling, which ends the chain, when any of these holds: the
 * manager's generation has changed, the active launch no longer has this attempt's timestamp, or
 * there is no session. If the session is live, reports capability bit 4, and the guest is running,
 * the manager is marked ready and the attempt is logged. Otherwise, once the deadline has passed,
 * a GraphicsTimeoutTask goes to the executor. Before that, a fresh copy with the same fields is
 * posted again.
 */
package unnamed;

import android.os.SystemClock;

import com.dalbelix.app.apps.GuestControl;

import java.io.File;

public final class LaunchRetryRunnable implements Runnable {
    public final RuntimeManager owner;
    public final long generation;
    public final long attempt;
    public final long deadlineMillis;
    public final File file;
    public final DeviceProfile profile;

    public LaunchRetryRunnable(RuntimeManager runtimeManager, long generation, long attempt, long deadlineMillis, File file, DeviceProfile deviceProfile) {
        this.owner = runtimeManager;
        this.generation = generation;
        this.attempt = attempt;
        this.deadlineMillis = deadlineMillis;
        this.file = file;
        this.profile = deviceProfile;
    }

    @Override
    public final void run() {
        RuntimeManager manager = this.owner;
        long generation = this.generation;
        long attempt = this.attempt;
        long deadlineMillis = this.deadlineMillis;
        File file = this.file;
        DeviceProfile deviceProfile = this.profile;
        StatusRecord statusRecord = manager.activeLaunch;
        GpuServiceConnection bridge = manager.graphicsSession;
        if (manager.generation.get() != generation || statusRecord == null || statusRecord.timestamp != attempt || bridge == null) {
            return;
        }
        // A closed or failed session counts as 0. For example, capabilities 6 gives 6 & 4 = 4 and
        // passes, while 3 gives 0 and keeps polling.
        if ((bridge.closed.get() || bridge.failure.get() != null ? 0 : bridge.capabilities & 4) != 0 && GuestControl.running) {
            manager.ready = true;
            manager.appendLog(new StringBuilder(StringDecoder.decode(new byte[0], "")).append(attempt)
                    .append(StringDecoder.decode(new byte[0], "")).toString());
            return;
        }
        // deadlineMillis has to be on the elapsedRealtime clock, which ignores wall-clock changes.
        if (SystemClock.elapsedRealtime() >= deadlineMillis) {
            manager.executor.execute(new GraphicsTimeoutTask(manager, file, deviceProfile, generation, attempt));
        } else {
            manager.mainHandler.postDelayed(new LaunchRetryRunnable(manager, generation, attempt, deadlineMillis, file, deviceProfile), 500L);
        }
    }
}
