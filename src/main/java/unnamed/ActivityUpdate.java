/*
 * Runs on the main thread with the outcome of one handshake. It always clears restartInProgress,
 * records the guest as ready or schedules a retry, and then calls refreshBootState.
 */
package unnamed;

import android.os.SystemClock;

import com.dalbelix.app.DisplayActivity;

/** The guest's answer to the display-ready handshake (ActivityRefresher), back on the main thread. */
public final class ActivityUpdate implements Runnable {
    public final DisplayActivity activity;
    public final long guestId;
    public final boolean success;
    public final long requestId;

    public ActivityUpdate(DisplayActivity activity, long guestId, boolean success, long requestId) {
        this.activity = activity;
        this.guestId = guestId;
        this.success = success;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        DisplayActivity activity = this.activity;
        activity.restartInProgress = false;
        // An answer counts only when it succeeded and still matches both the current event
        // sequence and the pending guest. Example: the sequence moved from 4 to 5 while answer 4
        // was in flight, so answer 4 is treated as a failure.
        if (success && requestId == activity.eventSequence && guestId == activity.pendingGuestId) {
            activity.readyGuestId = guestId;
        } else {
            // The retry time is one second ahead on the uptime clock, which wall-clock changes do
            // not shift.
            activity.lastRetryTime = SystemClock.uptimeMillis() + 1000;
        }
        activity.refreshBootState();
    }
}
