/*
 * Validates the clone dialog's name before closing it. On show, the positive button gets this
 * listener. On click, the trimmed name is checked against emptiness and the page's existing VMs.
 * Only a valid name dismisses the dialog and starts the clone.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.dalbelix.app.x86_64.R;

/**
 * Makes the clone dialog's positive button check the new name first: an empty or already used name is shown as an
 * error and the dialog stays open; otherwise the dialog closes and the service clones the VM under that name.
 */
public final class CloneDialogShowListener implements DialogInterface.OnShowListener, View.OnClickListener {
    public final ActionDialog dialog;
    public final VmListPage page;
    public final DeviceProfile vm;
    public final EditText nameView;
    public final TextInputLayout nameLayout;

    public CloneDialogShowListener(ActionDialog dialog, VmListPage page, DeviceProfile vm, EditText nameView,
                                   TextInputLayout nameLayout) {
        this.dialog = dialog;
        this.page = page;
        this.vm = vm;
        this.nameView = nameView;
        this.nameLayout = nameLayout;
    }

    @Override
    public final void onShow(DialogInterface shown) {
        // The button exists only once the dialog is shown. Replacing its click listener here
        // removes the automatic dismiss, so an invalid name keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        // Trimmed, so a name of only spaces counts as empty and leading or trailing spaces never
        // reach the clone.
        String name = nameView.getText().toString().trim();
        // Both failures show the same error text and return without dismissing.
        if (name.isEmpty() || page.hasVm(name)) {
            nameLayout.setError(page.activity.getString(R.string.clone_name_invalid));
            return;
        }
        dialog.dismiss();
        // The clone operation's name is one of the code's hidden strings.
        page.activity.startVm(vm.userId, StringDecoder.decode(new byte[]{}, ""), name);
    }
}
