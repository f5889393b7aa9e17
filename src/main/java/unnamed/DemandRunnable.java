/*
 * Run on the main thread with a native location request, it updates HostLocationManager's shared
 * interval and flags and then calls demand(), so both new values are evaluated together.
 */
package unnamed;

import com.dalbelix.app.hardware.location.HostLocationManager;

/**
 * What native asks of location (update interval and wanted bits: 1 fine, 2 coarse, 4 GNSS status,
 * 8 NMEA), applied on the main thread before the state is evaluated again.
 */
public final class DemandRunnable implements Runnable {
    public final long delayNanos;
    public final int epoch;
    public final int required;

    public DemandRunnable(long delayNanos, int epoch, int required) {
        this.delayNanos = delayNanos;
        this.epoch = epoch;
        this.required = required;
    }

    @Override
    public final void run() {
        // A zero sessionId means no session is open, so the request is dropped.
        if (HostLocationManager.sessionId == 0) {
            return;
        }
        // Nanoseconds become milliseconds clamped to 1..Integer.MAX_VALUE: 250_000_000 gives 250,
        // 500 gives 1; a non-positive delay keeps the current interval.
        if (delayNanos > 0) {
            HostLocationManager.defaultIntervalMs =
                    (int) Math.min(Integer.MAX_VALUE, Math.max(1L, delayNanos / 1_000_000L));
        }
        HostLocationManager.permittedFlags = required;
        HostLocationManager.demand();
    }
}
