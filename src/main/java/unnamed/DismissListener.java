/*
 * Clears one of three dialog fields of the settings panel when its dialog is dismissed.
 */
package unnamed;

import android.content.DialogInterface;

/** Forgets a settings dialog once it is closed: 0 the share dialog, 1 the QQ group dialog, 2 the GitHub dialog. */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final SettingsPanel panel;
    public final ActionDialog dialog;
    public final byte kind;

    public DismissListener(SettingsPanel panel, ActionDialog dialog, byte kind) {
        this.panel = panel;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dismissed) {
        // The stored dialog, not the dismissed argument, is compared with the field, so the
        // listener must be built with the same dialog it is attached to; kind 0 uses
        // tertiaryDialog, 1 secondaryDialog, and any other value dialog.
        switch (kind) {
            case 0:
                if (panel.tertiaryDialog == dialog) {
                    panel.tertiaryDialog = null;
                }
                break;
            case 1:
                if (panel.secondaryDialog == dialog) {
                    panel.secondaryDialog = null;
                }
                break;
            default:
                if (panel.dialog == dialog) {
                    panel.dialog = null;
                }
                break;
        }
    }
}
