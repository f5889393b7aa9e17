/*
 * Static helpers for starting the VM and for guest transfers. They register receivers for the
 * app's own broadcasts, pick out checks that block a start, and stop a transfer while the guest is
 * not connected.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.dalbelix.app.apps.GuestControl;
import com.dalbelix.app.x86_64.R;

/** Small helpers of the VM start flow and the guest transfers. */
public final class ExecutorHolder {
    private ExecutorHolder() {
    }

    /** Registers a receiver for the app's own broadcasts only. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** A check that must be put right before the VM can start: the user has to act on it. */
    public static boolean isBlocking(CheckItem item) {
        // Only the ACTION state blocks; every other check state lets the start go ahead.
        return item.state == CheckState.ACTION;
    }

    /** Fails unless the guest can still be reached for the transfer into the named package. */
    public static void checkAccess(Context context, String name) throws ResourceException {
        // Reads the static GuestControl.connected flag at the time of the call, so a disconnect
        // that happens later is not caught here.
        if (!GuestControl.connected) {
            // The ResourceException carries the string resource to show, with no format arguments.
            throw new ResourceException(R.string.start_first, new Object[0]);
        }
    }
}
