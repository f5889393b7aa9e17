/*
 * Starts the named VM through the activity, then stores the VM name, its target and the runtime
 * generation on the activity as its pending request.
 */
package unnamed;

import com.dalbelix.app.MainActivity;

import java.util.function.BiConsumer;

/**
 * The VM start the capability guide confirmed: starts the VM, then keeps the VM and its target as pending so that
 * MainActivity opens the display once the runtime of that start is up.
 */
public final class VmStartCallback implements BiConsumer<String, String> {
    public final MainActivity activity;

    public VmStartCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(String vmName, String target) {
        // The generation is read before startVm, so the stored value is the one that was current
        // when this start was requested.
        long generation = RuntimeManager.getInstance(activity).generation.get();
        activity.startVm(vmName, StringDecoder.decode(new byte[]{}, ""), null);
        activity.pendingAppId = vmName;
        activity.pendingExtra = target;
        activity.pendingRequestId = generation;
    }
}
