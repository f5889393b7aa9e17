/*
 * Wires the dialog's neutral button once the dialog is shown, handing its click to the settings
 * panel's action 6.
 */
package unnamed;

import android.content.DialogInterface;

/** The GitHub dialog's neutral button copies the address and leaves the dialog open. */
public final class ShowListener implements DialogInterface.OnShowListener {
    public final SettingsPanel panel;
    public final ActionDialog dialog;

    public ShowListener(SettingsPanel panel, ActionDialog dialog) {
        this.panel = panel;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface shown) {
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new SettingsActionClickListener(panel, (byte) 6));
    }
}
