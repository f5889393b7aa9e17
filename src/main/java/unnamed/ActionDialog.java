/*
 * A plain AlertDialog subclass with only the context constructor; AlertDialogBuilder.create()
 * builds it and applies every setting afterwards.
 */
package unnamed;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** The app's alert dialog, built by {@link AlertDialogBuilder}. */
public class ActionDialog extends AlertDialog {

    public ActionDialog(Context context) {
        super(context);
    }
}
