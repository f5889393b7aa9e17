/*
 * Runs when the dialog it was built for is dismissed.
 */
package unnamed;

import android.content.DialogInterface;

import com.dalbelix.app.update.UpdateUi;

/** Forgets the update prompt when it closes by itself, unless another prompt has taken its place. */
public final class UpdateDismissListener implements DialogInterface.OnDismissListener {
    public final UpdateUi ui;
    public final ActionDialog dialog;
    public final byte kind;

    public UpdateDismissListener(UpdateUi ui, ActionDialog dialog, byte kind) {
        this.ui = ui;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface closed) {
        // Identity check: if ui.dialog already points to a newer dialog, clearing the fields would
        // discard that dialog's state, so nothing changes. The dialog and the pending update are
        // always cleared together.
        if (ui.dialog == dialog) {
            ui.dialog = null;
            ui.pendingUpdate = null;
        }
    }
}
