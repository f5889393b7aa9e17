/*
 * One click listener for three list actions, chosen by actionType, with the three arguments cast
 * as each action expects.
 */
package unnamed;

import android.view.View;

import com.dalbelix.app.x86_64.R;

public final class ListItemClickListener implements View.OnClickListener {
    public final byte actionType;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    /**
     * Creates a launch click: kind 1 with the adapter, the device and the app name.
     */
    public ListItemClickListener(HomeListAdapter adapter, DeviceProfile device, String nickname) {
        actionType = 1;
        arg1 = adapter;
        arg2 = device;
        arg3 = nickname;
    }

    /**
     * The parameters come in the order arg1, arg3, arg2, not in field order.
     */
    public ListItemClickListener(Object arg1, Object arg3, Object arg2, byte actionType) {
        this.actionType = actionType;
        this.arg1 = arg1;
        this.arg3 = arg3;
        this.arg2 = arg2;
    }

    @Override
    public final void onClick(View v) {
        switch (actionType) {
            // Kind 0 asks for confirmation before stopping a VM; only the positive button runs
            // DeleteConfirmListener, and cancel does nothing.
            case 0: {
                RuntimeCardHolder cardHolder = (RuntimeCardHolder) arg1;
                RuntimeManager runtimeManager = (RuntimeManager) arg3;
                DeviceProfile device = (DeviceProfile) arg2;
                AlertDialogBuilder builder = new AlertDialogBuilder(cardHolder.host.activity);

                Object[] noArgs = new Object[0];
                String title = AppResources.sAppContext.getString(R.string.stop_confirm_title, noArgs);
                builder.params.title = title;

                noArgs = new Object[0];
                String cancel = AppResources.sAppContext.getString(R.string.cancel, noArgs);
                builder.setNegativeButton(cancel, null);

                noArgs = new Object[0];
                String stop = AppResources.sAppContext.getString(R.string.stop_vm, noArgs);
                builder.setPositiveButton(stop, new DeleteConfirmListener(cardHolder, runtimeManager, device));

                builder.show();
                break;
            }
            case 1: {
                HomeListAdapter adapter = (HomeListAdapter) arg1;
                DeviceProfile device = (DeviceProfile) arg2;
                String name = (String) arg3;
                RuntimeCardHolder cardHolder = (RuntimeCardHolder) adapter.owner;
                // Starts the named app on the device's VM through the host activity.
                cardHolder.host.activity.requestLaunch(device.userId, name);
                break;
            }
            // Any other kind is a shared-files row click: it toggles selection in selection mode,
            // opens a folder, or shows the file's menu at the anchor.
            default: {
                HomeListAdapter adapter = (HomeListAdapter) arg1;
                FileInfo item = (FileInfo) arg3;
                View anchor = (View) arg2;
                SharedFilesPresenter presenter = (SharedFilesPresenter) adapter.owner;
                if (presenter.browseState.wasEnabled) {
                    presenter.toggleSelection(item);
                } else if (item.isDirectory) {
                    presenter.onItemClick(item);
                } else {
                    presenter.showItemMenu(anchor, item);
                }
                break;
            }
        }
    }
}
