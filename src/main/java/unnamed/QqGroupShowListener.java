/*
 * Installed as the dialog's show listener: once the dialog is shown, the positive button's click
 * listener becomes a ClickDispatcher of kind 3 carrying the panel and the number. The dialog
 * passed to onShow is ignored in favour of the stored one, and the kind byte is not read.
 */
package unnamed;

import android.content.DialogInterface;

/** The QQ group dialog's positive button copies the group number and leaves the dialog open. */
public final class QqGroupShowListener implements DialogInterface.OnShowListener {
    public final SettingsPanel panel;
    public final ActionDialog dialog;
    public final String number;
    public final byte kind;

    public QqGroupShowListener(SettingsPanel panel, ActionDialog dialog, String number, byte kind) {
        this.panel = panel;
        this.dialog = dialog;
        this.number = number;
        this.kind = kind;
    }

    @Override
    public void onShow(DialogInterface shown) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ClickDispatcher(panel, number, (byte) 3));
    }
}
