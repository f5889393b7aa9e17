/*
 * Mutable bag of title, message, three button texts with their listeners, a custom view and cancel
 * settings, filled by a builder and read when the dialog is built.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

/** What an {@link AlertDialogBuilder} gathers before it builds its {@link ActionDialog}. */
public final class DialogParams {
    public final Context context;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener negativeListener;
    public CharSequence neutralButtonText;
    public DialogInterface.OnClickListener neutralButtonListener;
    public View view;
    /**
     * Both cancel flags start true, so a dialog is cancelable and closes on an outside touch
     * unless the builder turns them off.
     */
    public boolean cancelable = true;
    public DialogInterface.OnCancelListener cancelListener;
    public boolean cancelOnTouchOutside = true;

    public DialogParams(Context context) {
        this.context = context;
    }

    /**
     * Sets the window's display cutout mode to one of the LAYOUT_IN_DISPLAY_CUTOUT_MODE constants;
     * this field exists from API level 28.
     */
    public static void applyCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
}
