/*
 * Clears the page's dialog reference when that dialog is dismissed.
 */
package unnamed;

import android.content.DialogInterface;

/** Forgets the diagnostics details dialog once it is closed. */
public final class DialogDismissHandler implements DialogInterface.OnDismissListener {
    public final DiagnosticsPage page;
    public final ActionDialog dialog;
    public final byte kind;

    public DialogDismissHandler(DiagnosticsPage page, ActionDialog dialog, byte kind) {
        this.page = page;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dismissed) {
        // Cleared only while the page still points at this dialog, so dismissing an older dialog
        // never drops a newer one that replaced it.
        if (page.dialog == dialog) {
            page.dialog = null;
        }
    }
}
