/*
 * A self-rescheduling poll: each run refreshes the boot state and posts itself again 250 ms later,
 * and the chain ends at the first run that finds the activity not resumed.
 */
package unnamed;

import com.dalbelix.app.DisplayActivity;

/** Kind 3: the display's poll of the boot state, every 250 ms while the display is resumed. */
public final class RefreshTask implements Runnable {
    public final Object owner;
    public final byte kind;

    public RefreshTask(Object owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        DisplayActivity activity = (DisplayActivity) owner;
        if (!activity.resumed) {
            return;
        }
        activity.refreshBootState();
        // Removing any queued copy first leaves only one pending instance, so extra posts do not
        // multiply the poll.
        activity.mainHandler.removeCallbacks(this);
        activity.mainHandler.postDelayed(this, 250L);
    }
}
