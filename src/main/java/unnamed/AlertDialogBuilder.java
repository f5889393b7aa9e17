/*
 * Collects settings in a DialogParams and applies them in create(); setters return the builder so
 * calls chain. create() sets only the parts that were given, but it always applies cancelability
 * and the cancel listener.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

/** Builds an {@link ActionDialog} from its {@link DialogParams}. */
public class AlertDialogBuilder {
    /**
     * The view, the neutral button and the cancel options have no setter here and are set on this
     * object directly.
     */
    public final DialogParams params;

    public AlertDialogBuilder(Context context) {
        this.params = new DialogParams(context);
    }

    public final AlertDialogBuilder setTitle(int titleRes) {
        // getText keeps any styling spans in the resource, unlike getString.
        params.title = params.context.getText(titleRes);
        return this;
    }

    public final AlertDialogBuilder setMessage(int messageRes) {
        params.message = params.context.getText(messageRes);
        return this;
    }

    public final AlertDialogBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        return setPositiveButton(params.context.getText(textRes), listener);
    }

    public final AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.positiveText = text;
        params.positiveListener = listener;
        return this;
    }

    public final AlertDialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        return setNegativeButton(params.context.getText(textRes), listener);
    }

    public final AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.negativeText = text;
        params.negativeListener = listener;
        return this;
    }

    public final ActionDialog create() {
        DialogParams p = params;
        ActionDialog dialog = new ActionDialog(p.context);
        if (p.title != null) {
            dialog.setTitle(p.title);
        }
        if (p.message != null) {
            dialog.setMessage(p.message);
        }
        if (p.view != null) {
            dialog.setView(p.view);
        }
        if (p.positiveText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, p.positiveText, p.positiveListener);
        }
        if (p.negativeText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, p.negativeText, p.negativeListener);
        }
        if (p.neutralButtonText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, p.neutralButtonText, p.neutralButtonListener);
        }
        // Touch-outside cancelling is set only for cancelable dialogs; otherwise the dialog's
        // default stays.
        dialog.setCancelable(p.cancelable);
        if (p.cancelable) {
            dialog.setCanceledOnTouchOutside(p.cancelOnTouchOutside);
        }
        // Always set, so a null listener leaves the dialog with none.
        dialog.setOnCancelListener(p.cancelListener);
        return dialog;
    }

    /**
     * Each call builds a fresh dialog from the current params.
     */
    public final ActionDialog show() {
        ActionDialog dialog = create();
        dialog.show();
        return dialog;
    }
}
