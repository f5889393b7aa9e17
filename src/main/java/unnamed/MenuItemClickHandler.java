/*
 * Turns a click in a popup menu into an action on one item, chosen by actionType. Type 0 treats
 * the host as a VM list page and the target as a device profile, offering navigation, a clone
 * dialog and a delete dialog. Any other type treats them as a shared-files presenter and a file
 * entry, which it opens or deletes. Host and target are cast only when a click arrives, so the
 * constructor's caller must pair them with the matching actionType.
 */
package unnamed;

import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.android.material.textfield.TextInputLayout;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

import java.util.Collections;

public final class MenuItemClickHandler implements PopupMenu.OnMenuItemClickListener {
    public final Page host;
    /**
     * Holds a DeviceProfile when actionType is 0 and a FileInfo otherwise; a wrong pairing throws
     * ClassCastException on the first click.
     */
    public final Object target;
    public final byte actionType;

    public MenuItemClickHandler(Page page, Object target, byte actionType) {
        this.actionType = actionType;
        this.host = page;
        this.target = target;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int positiveRes;
        switch (this.actionType) {
            case 0:
                VmListPage vmListPage = (VmListPage) this.host;
                DeviceProfile deviceProfile = (DeviceProfile) this.target;
                // Item ids 1 to 4 are handled here; any other id returns false, so the menu treats
                // the click as unhandled.
                switch (menuItem.getItemId()) {
                    case 1:
                        vmListPage.activity.navigateTo(StringDecoder.decode(new byte[]{}, ""), deviceProfile.userId);
                        return true;
                    case 2:
                        vmListPage.activity.navigateTo(StringDecoder.decode(new byte[]{}, ""), deviceProfile.userId);
                        return true;
                    case 3:
                        RuntimeManager instance = RuntimeManager.getInstance(vmListPage.activity);
                        // Cloning is refused while the runtime is busy or its process is alive;
                        // the toast still counts as handling the click.
                        if (instance.busy || instance.isProcessAlive()) {
                            MainActivity mainActivity = vmListPage.activity;
                            mainActivity.showToast(mainActivity.getString(R.string.stop_before_clone));
                            return true;
                        }
                        View inflate = vmListPage.activity.getLayoutInflater().inflate(R.layout.dialog_clone_vm, null);
                        TextInputLayout textInputLayout = (TextInputLayout) inflate.findViewById(R.id.clone_name_layout);
                        EditText editText = (EditText) inflate.findViewById(R.id.clone_name);
                        // Finds the first copy name not already in the list: if the names for
                        // indexes 1 and 2 both exist, the loop tries 2 and then 3, stops at 3 and
                        // leaves i at 4.
                        String formatCopyName = VmListPage.formatCopyName(1, deviceProfile.displayName);
                        int i = 2;
                        while (vmListPage.hasVm(formatCopyName)) {
                            formatCopyName = VmListPage.formatCopyName(i, deviceProfile.displayName);
                            i++;
                        }
                        editText.setText(formatCopyName);
                        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(vmListPage.activity);
                        alertDialogBuilder.setTitle(R.string.clone_vm);
                        alertDialogBuilder.params.view = inflate;
                        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
                        // Neither button gets a listener here; the dialog, the name field and its
                        // layout go to CloneDialogShowListener, which runs once the dialog is
                        // shown.
                        alertDialogBuilder.setPositiveButton(R.string.start_clone, null);
                        ActionDialog create = alertDialogBuilder.create();
                        // With this off, only the dialog's buttons can close it, not a tap outside
                        // it.
                        create.setCanceledOnTouchOutside(false);
                        create.setOnShowListener(new CloneDialogShowListener(create, vmListPage, deviceProfile, editText, textInputLayout));
                        create.show();
                        return true;
                    case 4:
                        // This decoded mode string both picks the positive button's label and is
                        // handed to DeleteConfirmListener.
                        String decode = StringDecoder.decode(new byte[]{}, "");
                        String string = AppResources.sAppContext.getString(R.string.delete_named, new Object[]{deviceProfile.displayName});
                        String string2 = AppResources.sAppContext.getString(R.string.delete_vm_message, new Object[0]);
                        AlertDialogBuilder alertDialogBuilder2 = new AlertDialogBuilder(vmListPage.activity);
                        DialogParams dialogParams2 = alertDialogBuilder2.params;
                        dialogParams2.title = string;
                        dialogParams2.message = string2;
                        alertDialogBuilder2.setNegativeButton(AppResources.sAppContext.getString(R.string.cancel, new Object[0]), null);
                        // The label is delete when the mode equals the second decoded string, and
                        // copy otherwise.
                        if (decode.equals(StringDecoder.decode(new byte[]{}, ""))) {
                            positiveRes = R.string.delete;
                        } else {
                            positiveRes = R.string.copy;
                        }
                        String string3 = AppResources.sAppContext.getString(positiveRes, new Object[0]);
                        DeleteConfirmListener deleteConfirmListener = new DeleteConfirmListener(vmListPage, deviceProfile, decode);
                        alertDialogBuilder2.setPositiveButton(string3, deleteConfirmListener);
                        alertDialogBuilder2.show();
                        return true;
                    default:
                        return false;
                }
            default:
                // Every actionType other than 0 comes here.
                SharedFilesPresenter fileListPage = (SharedFilesPresenter) this.host;
                FileInfo fileInfo = (FileInfo) this.target;
                // Id 1 opens the file; any other id, unknown ones included, sends a one-element
                // list to confirmDelete, and the click always counts as handled.
                if (menuItem.getItemId() == 1) {
                    fileListPage.onItemClick(fileInfo);
                    return true;
                }
                fileListPage.confirmDelete(Collections.singletonList(fileInfo));
                return true;
        }
    }
}
