/*
 * Handles taps on the diagnostics page and picks between two dialogs by the action byte it was
 * built with. Action 0 asks the user to confirm a repair. Any other value opens a details dialog
 * that collects and shows status text, and keeps a reference to that dialog on the page.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;


import com.dalbelix.app.x86_64.R;

public final class DiagnosticsClickListener implements View.OnClickListener {
    /**
     * Selects the dialog: 0 is the repair confirmation, and every other value is the details view.
     */
    public final byte action;
    public final DiagnosticsPage owner;

    public DiagnosticsClickListener(DiagnosticsPage owner, byte action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        byte action = this.action;
        DiagnosticsPage controller = owner;
        switch (action) {
            case 0:
                {
                    AlertDialogBuilder builder = new AlertDialogBuilder(controller.activity);
                    builder.setTitle(R.string.repair_vm);
                    DialogParams params = builder.params;
                    params.message = params.context.getText(R.string.repair_confirm_summary);
                    // Cancel has no handler, so it only closes the dialog; the repair goes through
                    // the positive button's handler, built with the same page and action 0.
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.repair_vm, new DialogActionHandler(controller, (byte) 0));
                    builder.show();
                    return;
                }
            default:
                // Only one diagnostics dialog is shown at a time
                if (controller.dialog == null) {
                    AlertDialogBuilder builder = new AlertDialogBuilder(controller.activity);
                    builder.setTitle(R.string.diagnostics_view_details);
                    DialogParams params = builder.params;
                    params.message = params.context.getText(R.string.diagnostics_collecting);
                    builder.setPositiveButton(android.R.string.ok, null);
                    ActionDialog dialog = builder.create();
                    // Stored on the page before showing, so a second tap while this dialog is open
                    // fails the null check above and does nothing.
                    controller.dialog = dialog;
                    dialog.setOnDismissListener(new DialogDismissHandler(controller, dialog, (byte) 0));
                    dialog.show();
                    // Looked up after show(), because the dialog's content views exist only once
                    // it has been created; the null check covers a layout with no message view.
                    TextView message = (TextView) dialog.findViewById(android.R.id.message);
                    if (message != null) {
                        message.setTypeface(Typeface.MONOSPACE);
                        // Monospace, selectable text at 13 sp keeps column-aligned diagnostic
                        // output readable and lets it be copied.
                        message.setTextSize(13.0F);
                        message.setTextIsSelectable(true);
                    }
                    // Zeroed before refreshStatus, so the page's stored refresh time no longer
                    // dates from an earlier refresh.
                    controller.lastRefreshTime = 0L;
                    controller.refreshStatus();
                }
                return;
        }
    }


}
