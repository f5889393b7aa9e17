/*
 * Builds and shows one of four dialogs for the settings panel that owns it, chosen by a byte code
 * given at construction. Code 0 shows a one-off about dialog. Codes 1, 2 and every other value
 * build their dialog only when the matching host field (dialog, secondaryDialog, tertiaryDialog)
 * is null, then store it there. While that field stays set, running again does nothing. Dismiss
 * and show listeners receive the host and the dialog, and button taps are handled by separate
 * handler classes.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

/**
 * Shows one of the main screen's dialogs, selected by the action code: about information,
 * the GitHub website, the QQ group, or the share options for the APK package and download link.
 */
public final class DialogActionRunnable implements Runnable {

    /**
     * Selects the dialog: 0 about, 1 website address, 2 group details, and any other value the
     * share options.
     */
    public final byte actionCode;
    /**
     * Supplies the activity and the three dialog fields that keep a second run from stacking a
     * duplicate dialog.
     */
    public final SettingsPanel host;

    public DialogActionRunnable(SettingsPanel owner, byte code) {
        this.actionCode = code;
        this.host = owner;
    }

    @Override
    public final void run() {
        switch (actionCode) {
            case 0: {
                // Nothing is stored on the host here, so each run with code 0 opens a new about
                // dialog.
                final MainActivity mainActivity = host.activity;

                AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(mainActivity);
                alertDialogBuilder.setTitle(R.string.about_dalbelix);
                String decoded = StringDecoder.decode(new byte[]{103, 67, 111, 70, 6}, "VmYh5x2CmrTGkvD4");
                // The decoded text is passed as the format argument of the version message.
                String message = mainActivity.getString(R.string.about_version, decoded);
                alertDialogBuilder.params.message = message;
                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                alertDialogBuilder.show();
                break;
            }
            case 1: {
                MainActivity mainActivity = host.activity;

                ActionDialog actionDialog = host.dialog;
                // An existing website dialog suppresses a new one; unlike the other cases this
                // falls through to break rather than returning.
                if (actionDialog == null) {
                    final AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(mainActivity);

                    DialogParams dialogParams = alertDialogBuilder.params;
                    alertDialogBuilder.setTitle(R.string.github_website);
                    dialogParams.message = dialogParams.context.getText(R.string.github_url);
                    alertDialogBuilder.setNegativeButton(R.string.cancel, null);

                    // The copy button is set through the params fields directly and has no click
                    // listener attached here.
                    dialogParams.neutralButtonText = dialogParams.context.getText(R.string.github_copy_address);
                    dialogParams.neutralButtonListener = null;
                    // Only the open-browser button gets a handler, created with code 2.
                    alertDialogBuilder.setPositiveButton(R.string.github_open_browser, new DialogActionHandler(host, (byte) 2));

                    actionDialog = alertDialogBuilder.create();
                    // Stored before the listeners are attached and before show(), so the guard
                    // above sees it at once.
                    host.dialog = actionDialog;
                    actionDialog.setOnDismissListener(new DismissListener(host, actionDialog, (byte) 2));
                    actionDialog.setOnShowListener(new ShowListener(host, actionDialog));
                    actionDialog.show();

                    // Looked up after show(), once the dialog's content exists; the null check
                    // covers a dialog without a message view.
                    TextView message = (TextView) actionDialog.findViewById(android.R.id.message);
                    if (message != null) {
                        // Selectable text lets the user copy the address by hand, and
                        // left-to-right direction keeps it readable in right-to-left locales.
                        message.setTextIsSelectable(true);
                        message.setTextDirection(View.TEXT_DIRECTION_LTR);
                    }
                }

                break;
            }
            case 2: {
                MainActivity mainActivity = host.activity;
                ActionDialog secondaryDialog = host.secondaryDialog;

                if (secondaryDialog != null) {
                    return;
                }

                final String qqGroupNumber = host.qqGroupNumber;
                Object[] formatArgs = new Object[]{qqGroupNumber, host.qqGroupAnswer};
                final AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(mainActivity);
                alertDialogBuilder.setTitle(R.string.qq_group_title);

                String message = mainActivity.getString(R.string.qq_group_details, formatArgs);
                alertDialogBuilder.params.message = message;
                alertDialogBuilder.setNegativeButton(R.string.cancel, null);
                // The copy button has no listener here; the group number is handed to the show
                // listener instead.
                alertDialogBuilder.setPositiveButton(R.string.qq_group_copy, null);
                secondaryDialog = alertDialogBuilder.create();
                host.secondaryDialog = secondaryDialog;
                // Dismiss listener code 1 here, against 2 for the website dialog and 0 for the
                // share dialog.
                secondaryDialog.setOnDismissListener(new DismissListener(host, secondaryDialog, (byte) 1));
                secondaryDialog.setOnShowListener(new QqGroupShowListener(host, secondaryDialog, qqGroupNumber, (byte) 1));
                secondaryDialog.show();
                TextView messageView = (TextView) secondaryDialog.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setTextIsSelectable(true);
                    messageView.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                break;
            }
            // Reached for any code other than 0, 1 or 2.
            default: {
                final MainActivity mainActivity = host.activity;
                ActionDialog dialog = host.tertiaryDialog;

                if (dialog != null) {
                    return;
                }

                // Inflated with a null parent, since the view is handed to the dialog as its
                // custom content.
                View dialogView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_share, null);
                final AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(mainActivity);
                alertDialogBuilder.params.view = dialogView;

                alertDialogBuilder.setNegativeButton(R.string.cancel, null);

                // Created before the rows are bound because each row receives the dialog; the
                // final boolean tells the APK row (true) from the link row (false).
                dialog = alertDialogBuilder.create();
                host.bindSettingItem(
                        dialogView, R.id.share_apk_option,
                        R.drawable.ic_share_package, R.string.share_apk,
                        R.string.share_apk_description, dialog, true
                );
                host.bindSettingItem(
                        dialogView, R.id.share_link_option,
                        R.drawable.ic_share_link, R.string.share_download_url,
                        R.string.share_link_description, dialog, false
                );

                host.tertiaryDialog = dialog;
                dialog.setOnDismissListener(new DismissListener(host, dialog, (byte) 0));
                dialog.show();
            }
        }
    }
}
