/*
 * Clears the preference's portDialog field when the dialog it holds is dismissed.
 */
package unnamed;

import android.content.DialogInterface;

/** Forgets the HDC port dialog once it is closed. */
public final class DialogDismissReceiver implements DialogInterface.OnDismissListener {
    public final HdcPortPreference preference;
    public final byte kind;

    public DialogDismissReceiver(HdcPortPreference preference, byte kind) {
        this.preference = preference;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Compared by identity, so a later port dialog stored in the field survives an earlier
        // dialog's dismissal.
        if (preference.portDialog == dialog) {
            preference.portDialog = null;
        }
    }
}
