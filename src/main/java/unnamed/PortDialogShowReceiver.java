/*
 * Registered as a dialog's show listener: when the dialog appears it makes itself the positive
 * button's click listener, so pressing that button runs BackgroundTask kind 1 with the preference,
 * the input layout and the input field.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/** Once the HDC port dialog shows, its apply button checks the port and keeps the dialog open on an error. */
public final class PortDialogShowReceiver implements DialogInterface.OnShowListener, View.OnClickListener {
    public final HdcPortPreference preference;
    public final EditText input;
    public final TextInputLayout inputLayout;
    public final byte kind;

    public PortDialogShowReceiver(HdcPortPreference preference, EditText input, TextInputLayout inputLayout, byte kind) {
        this.preference = preference;
        this.input = input;
        this.inputLayout = inputLayout;
        this.kind = kind;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ((ActionDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A new task is built for every press, so each click checks the text as it is at that
        // moment; the stored kind byte is not used.
        new BackgroundTask(preference, inputLayout, input, (byte) 1).run();
    }
}
