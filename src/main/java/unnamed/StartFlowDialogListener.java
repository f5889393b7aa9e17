/*
 * Handles the buttons of the capability guide's dialogs, with each instance bound to one action
 * code that selects what the CapabilityGuideController does. Codes 0, 4 and 6 reset the guide.
 * Code 1, and any code above 6, prepares the request. Code 5 starts the launch after checking the
 * runtime.
 */
package unnamed;

import android.content.DialogInterface;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

import java.util.Objects;

public final class StartFlowDialogListener implements DialogInterface.OnClickListener {
    public final byte action;
    public final CapabilityGuideController owner;

    public StartFlowDialogListener(CapabilityGuideController owner, byte action) {
        this.action = action;
        this.owner = owner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                this.owner.reset();
                return;
            case 1:
                this.owner.prepareRequest();
                return;
            case 2:
                CapabilityGuideController controller = this.owner;
                controller.reset();
                // The guide is reset before navigating away.
                controller.activity.navigateTo(StringDecoder.decode(new byte[]{}, ""), null);
                return;
            case 3:
                // Only the capability index changes, to -1.
                this.owner.capabilityIndex = -1;
                return;
            case 4:
                this.owner.reset();
                return;
            case 5:
                CapabilityGuideController controller2 = this.owner;
                controller2.dismissDialog();
                RuntimeManager manager = RuntimeManager.getInstance(controller2.activity);
                // The runtime cannot be used when it is busy, or when a process is alive for a VM
                // other than pendingVmName. In that case the guide resets and shows a busy toast.
                if (manager.busy || (manager.isProcessAlive() && !Objects.equals(controller2.pendingVmName, manager.getActiveName()))) {
                    controller2.reset();
                    MainActivity activity = controller2.activity;
                    activity.showToast(activity.getString(R.string.space_busy));
                    return;
                } else if (manager.isProcessAlive()) {
                    controller2.phase = 2;
                    manager.stopRuntime(null);
                    return;
                } else {
                    // Nothing is running, so the guide moves to phase 3 and advances right away.
                    controller2.phase = 3;
                    controller2.advance();
                    return;
                }
            case 6:
                this.owner.reset();
                return;
            default:
                this.owner.prepareRequest();
                return;
        }
    }
}
