/*
 * Installs button click handlers at show time, choosing the branch by owner type: an UpdateUi
 * owner wires the stored dialog's positive button, and any other owner wires the shown dialog's
 * negative button to the activity.
 */
package unnamed;

import android.content.DialogInterface;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.update.UpdateUi;

/**
 * Wires a dialog's buttons once it is shown, so that they act without closing it: the update prompt's download
 * button (a required prompt stays open) and the cancel button of the "preparing package" dialog, which stops the
 * transfer and keeps the dialog up until the transfer reports its end.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final Object owner;
    public final ActionDialog dialog;
    public final ConfigRecord config;
    public final boolean mandatory;

    public DialogShowListener(UpdateUi ui, ActionDialog dialog, ConfigRecord config, boolean mandatory) {
        this.owner = ui;
        this.dialog = dialog;
        this.config = config;
        this.mandatory = mandatory;
    }

    public DialogShowListener(MainActivity activity) {
        this.owner = activity;
        this.dialog = null;
        this.config = null;
        this.mandatory = false;
    }

    @Override
    public void onShow(DialogInterface shown) {
        if (owner instanceof UpdateUi) {
            // The positive button gets ShareOrUpdateClickListener kind 1 with the config and the
            // mandatory flag, which replaces the button's own click handling.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new ShareOrUpdateClickListener((byte) 1, owner, config, mandatory));
            return;
        }
        // The activity constructor leaves dialog null, so this branch uses the dialog passed to
        // onShow; NavigationClickListener kind 4 handles the cancel press.
        ActionDialog pending = (ActionDialog) shown;
        pending.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener(new NavigationClickListener((MainActivity) owner, (byte) 4));
    }
}
