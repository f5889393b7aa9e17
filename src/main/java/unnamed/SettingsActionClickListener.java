/*
 * Routes one click handler to one of several actions, picked by the actionKind byte given at
 * construction. target is cast to the type each kind expects, so a mismatched pair fails with
 * ClassCastException on click. The kinds clear a text field, stop the VM or leave the display
 * screen, toggle a dropdown, show a port dialog, run a task, toggle password masking and copy a
 * web address. Any other kind runs target as a Runnable.
 */
package unnamed;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

public final class SettingsActionClickListener implements View.OnClickListener {
    /**
     * The type this object must have depends on actionKind.
     */
    public final Object target;
    public final byte actionKind;

    public SettingsActionClickListener(Object target, byte actionKind) {
        this.actionKind = actionKind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        Object target = this.target;
        switch (actionKind) {
            case 0: {
                var accessor = (ClearTextHolder) target;
                EditText editText = accessor.editText;
                if (editText != null) {
                    Editable text = editText.getText();
                    // Focus moves to the field only when the clicked view held it.
                    if (view.hasFocus()) {
                        accessor.editText.requestFocus();
                    }
                    // getText can return null, in which case only the callback runs.
                    if (text != null) {
                        text.clear();
                    }
                    accessor.onTextCleared();
                }
                break;
            }
            case 1: {
                var ctx = (DisplayActivity) target;
                // The touch tracker is reset before deciding whether to stop or leave.
                ctx.touchTracker.reset();
                RuntimeManager runtime = RuntimeManager.getInstance(ctx);
                // A confirmation dialog is shown while the process is alive or the runtime reports
                // busy. Otherwise the main activity opens at once.
                if (runtime.isProcessAlive() || runtime.busy) {
                    // Ask for confirmation before stopping a running VM
                    AlertDialogBuilder builder = new AlertDialogBuilder(ctx);
                    builder.params.title = AppResources.sAppContext.getString(R.string.stop_confirm_title, new Object[0]);
                    builder.setNegativeButton(AppResources.sAppContext.getString(R.string.cancel, new Object[0]), null);
                    builder.setPositiveButton(AppResources.sAppContext.getString(R.string.stop_vm, new Object[0]),
                            new DialogActionHandler(ctx, (byte) 1));
                    builder.show();
                } else {
                    ctx.openMainActivity(null);
                }
                break;
            }
            case 2:
                ((ExposedDropdownEndIconDelegate) target).toggleDropdown();
                break;
            case 3:
                ((HdcPortPreference) target).showPortDialog(null);
                break;
            case 4:
                ((BackgroundTask) target).run();
                break;
            case 5: {
                boolean passwordVisible;
                var accessor = (PasswordToggleDelegate) target;
                TextView editText = accessor.editText;
                if (editText != null) {
                    // The cursor position is saved before the transformation changes and restored
                    // afterwards. A value of -1 means no selection, so nothing is restored.
                    int selection = editText.getSelectionEnd();
                    // Despite its name, passwordVisible is true when the text is currently masked.
                    // In that case masking is removed; otherwise it is applied.
                    passwordVisible = accessor.editText != null
                            && accessor.editText.getTransformationMethod() instanceof PasswordTransformationMethod;
                    if (passwordVisible) {
                        accessor.editText.setTransformationMethod(null);
                    } else {
                        accessor.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selection >= 0) {
                        accessor.editText.setSelection(selection);
                    }
                    accessor.onToggled();
                }
                break;
            }
            case 6: {
                var panel = (SettingsPanel) target;
                panel.copyToClipboard(R.string.github_website, panel.activity.getString(R.string.github_url),
                        R.string.github_address_copied, R.string.github_copy_failed);
                break;
            }
            // Every kind above 6 falls through to running target as a Runnable.
            default:
                ((Runnable) target).run();
                break;
        }
    }
}
