/*
 * Chooses its action by the host's type: a VmListPage host sends the VM's userId and the operation
 * string to the activity's startVm, and any other host makes the RuntimeManager stop. Each
 * constructor stores its values so that onClick's casts match.
 */
package unnamed;

import android.content.DialogInterface;

/**
 * Positive button of two VM confirmations: on the VM list it starts the confirmed maintenance operation (delete or
 * copy) of the VM through the service; on a running VM's card it stops the runtime.
 */
public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final Object host;
    public final Object target;
    public final Object argument;

    public DeleteConfirmListener(VmListPage page, DeviceProfile vm, String operation) {
        this.host = page;
        this.target = vm;
        this.argument = operation;
    }

    /**
     * The card holder and VM only steer onClick to the stop branch; argument holds the manager
     * that onClick calls.
     */
    public DeleteConfirmListener(RuntimeCardHolder cardHolder, RuntimeManager runtimeManager, DeviceProfile vm) {
        this.host = cardHolder;
        this.target = vm;
        this.argument = runtimeManager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (host instanceof VmListPage) {
            ((VmListPage) host).activity.startVm(((DeviceProfile) target).userId, (String) argument, null);
        } else {
            ((RuntimeManager) argument).stopRuntime(null);
        }
    }
}
