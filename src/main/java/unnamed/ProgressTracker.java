/*
 * Holds install counters that callers update directly and turns them into a LaunchConfig snapshot
 * on each emit; unforced updates are throttled on the elapsed-realtime clock.
 */
package unnamed;

import android.os.SystemClock;

import java.util.function.Consumer;

/** Install progress of a bundle: emits a LaunchConfig to the listener at most every 100 ms unless forced. */
public final class ProgressTracker {
    public final Consumer listener;
    public final long totalBytes;
    public InstallAction action = InstallAction.DEFAULT;
    public InstallStage stage = InstallStage.PREPARING;
    public long bytesDone;
    public int entriesDone;
    public long lastEmit;

    public ProgressTracker(Consumer listener, long totalBytes) {
        this.listener = listener;
        this.totalBytes = totalBytes;
    }

    public void setStage(InstallStage next) {
        stage = next;
        update(true);
    }

    @SuppressWarnings("unchecked")
    public void update(boolean force) {
        long now = SystemClock.elapsedRealtime();
        // Throttle example: with lastEmit at 1000 ms, an unforced call at 1050 returns early and
        // one at 1100 emits. setStage always forces an emit.
        if (!force && now - lastEmit < 100L) {
            return;
        }
        lastEmit = now;
        if (listener != null) {
            listener.accept(new LaunchConfig(action, stage, bytesDone, totalBytes, entriesDone));
        }
    }
}
