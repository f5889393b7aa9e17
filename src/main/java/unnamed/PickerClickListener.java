/*
 * Handles a click on an ActionDialog option by closing the dialog and launching one of four
 * activity-result launchers on MainActivity. An action byte of 0 selects the primary launchers and
 * any other value the secondary ones. useDocumentPicker chooses between the launcher started with
 * null and the one started with a one-element MIME type array. If no activity can handle the
 * launch, or it is refused with a SecurityException, a toast saying the picker is unavailable is
 * shown instead.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.view.View;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

public final class PickerClickListener implements View.OnClickListener {
    public final byte action;
    public final MainActivity activity;
    public final ActionDialog dialog;
    public final boolean useDocumentPicker;

    @Override
    public final void onClick(View view) {
        byte action = this.action;
        boolean useDocumentPicker = this.useDocumentPicker;
        ActionDialog dialog = this.dialog;
        MainActivity activity = this.activity;
        switch (action) {
            case 0: {
                // Dismissing first means the dialog is closed even when the launch below throws.
                dialog.dismiss();
                try {
                    if (useDocumentPicker) {
                        activity.primaryPickerLauncher.launch(null);
                    } else {
                        activity.primaryMimePickerLauncher.launch(new String[]{StringDecoder.decode(new byte[]{}, "")});
                    }
                } catch (ActivityNotFoundException | SecurityException e) {
                    activity.showToast(AppResources.sAppContext.getString(R.string.package_picker_unavailable, new Object[0]));
                }
                return;
            }
            default: {
                dialog.dismiss();
                try {
                    if (useDocumentPicker) {
                        activity.secondaryPickerLauncher.launch(null);
                    } else {
                        activity.secondaryMimePickerLauncher.launch(new String[]{StringDecoder.decode(new byte[]{}, "")});
                    }
                } catch (ActivityNotFoundException | SecurityException e) {
                    activity.showToast(activity.getString(R.string.package_picker_unavailable));
                }
                return;
            }
        }
    }

    public PickerClickListener(MainActivity activity, ActionDialog dialog, boolean useDocumentPicker, byte action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
        this.useDocumentPicker = useDocumentPicker;
    }
}
