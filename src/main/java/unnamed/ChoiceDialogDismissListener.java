/*
 * Clears MainActivity's reference to a dialog once that dialog is dismissed. Kind chooses which
 * field is cleared.
 */
package unnamed;

import android.content.DialogInterface;

import com.dalbelix.app.MainActivity;

/** Forgets MainActivity's choice dialog once it is closed: 0 the install choice, 1 the shared-files choice. */
public final class ChoiceDialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final ActionDialog dialog;
    public final byte kind;

    public ChoiceDialogDismissListener(MainActivity activity, ActionDialog dialog, byte kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dismissed) {
        if (kind == 0) {
            // Cleared only while the field still points at this dialog, so dismissing an older
            // dialog never forgets a newer one that replaced it.
            if (activity.installChoiceDialog == dialog) {
                activity.installChoiceDialog = null;
            }
        } else if (activity.startupDialog == dialog) {
            activity.startupDialog = null;
        }
    }
}
