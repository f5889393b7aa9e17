/*
 * Handles the update dialog's button. With mandatory set, finishAffinity closes this activity and
 * every activity below it in the task; otherwise only the dialog is dismissed through UpdateUi.
 */
package unnamed;

import android.content.DialogInterface;

import com.dalbelix.app.update.UpdateUi;

/** The update prompt's second button: "exit" leaves the app when the update is required, "later" closes the prompt. */
public final class UpdateClickListener implements DialogInterface.OnClickListener {
    public final UpdateUi ui;
    public final boolean mandatory;

    public UpdateClickListener(UpdateUi ui, boolean mandatory) {
        this.ui = ui;
        this.mandatory = mandatory;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mandatory) {
            ui.activity.finishAffinity();
            // Returns here so that the dialog is not dismissed as well.
            return;
        }
        ui.dismissDialog();
    }
}
