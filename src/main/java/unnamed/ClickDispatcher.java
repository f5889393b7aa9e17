/*
 * A click listener that picks its action from the kind byte given at construction and casts host
 * and payload to the types that action expects. Kind 0 hands a check item to the environment page
 * helper. Kind 1 opens a tutorial for a settings dialog type. Kind 2 saves a VM order and
 * re-subscribes the VM list to a background task. Kind 3 copies a string to the clipboard, and any
 * other kind shows a reset-identity confirmation dialog. If host or payload does not match the
 * kind, the casts throw ClassCastException.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

public final class ClickDispatcher implements View.OnClickListener {


    /**
     * Chooses the branch in onClick; every value other than 0 to 3 falls to the default branch.
     */
    public final byte kind;

    /**
     * Its runtime type depends on kind: a check or setup item holder, the VM list page, the
     * settings panel or the editor fragment.
     */
    public final Object host;

    public final Object payload;

    public ClickDispatcher(Object host, Object payload, byte kind) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                CheckItemHolder checkItemHolder = (CheckItemHolder) this.host;
                CheckItem checkItem = (CheckItem) this.payload;
                EnvironmentPage page = (EnvironmentPage) checkItemHolder.owner.owner;
                // The page is reached through two owner links from the holder, and the false flag
                // matches the one kind 1 passes to showTutorial.
                page.helper.handleItemAction(page.activity, checkItem, false);
                return;
            case 1:
                SetupItemHolder setupItemHolder = (SetupItemHolder) this.host;
                SettingsDialogType dialogType = (SettingsDialogType) this.payload;
                EnvironmentPage callback = setupItemHolder.callback.callback;
                // The result is unused; the call only throws NullPointerException when helper is
                // null, before the tutorial opens.
                callback.helper.getClass();
                FormState.showTutorial(callback.activity, dialogType, false);
                return;
            case 2:
                VmListPage vmListFragment = (VmListPage) this.host;
                DeviceProfile deviceProfile = (DeviceProfile) this.payload;
                // The order is saved before refresh, so the refreshed list already reflects it.
                VmRepository.getInstance(vmListFragment.activity).saveVmOrder(deviceProfile.userId);
                vmListFragment.refresh();
                ListAttachListener attachListener = vmListFragment.subscription;
                // Detaches any earlier subscription so that only the newest listener stays on the
                // list.
                if (attachListener != null) {
                    attachListener.detach();
                }
                RecyclerView listView = (RecyclerView) vmListFragment.rootView.findViewById(R.id.vm_list);
                BackgroundTask backgroundTask = new BackgroundTask(vmListFragment, deviceProfile.userId, listView, (byte) 2);

                // The task is already built when this check runs, so it is created even when the
                // view is missing.
                if (listView == null) {
                    throw new NullPointerException("view == null");
                }
                // One listener is registered for both pre-draw and attach-state events, and
                // invalidate then asks for a redraw so the pre-draw path gets a chance to run.
                ListAttachListener preResolved = new ListAttachListener(listView, backgroundTask);
                listView.getViewTreeObserver().addOnPreDrawListener(preResolved);
                listView.addOnAttachStateChangeListener(preResolved);
                // Kept so that the next kind-2 click can detach it.
                vmListFragment.subscription = preResolved;
                listView.invalidate();
                return;
            case 3:
                SettingsPanel panel = (SettingsPanel) this.host;
                panel.copyToClipboard(R.string.qq_group_title, (String) this.payload, R.string.qq_group_copied, R.string.qq_group_copy_failed);
                return;
            default:
                VmEditorFragment vmEditorFragment = (VmEditorFragment) this.host;
                MainActivity mainActivity = (MainActivity) this.payload;
                AlertDialogBuilder builder = new AlertDialogBuilder(mainActivity);
                String title = AppResources.sAppContext.getString(R.string.reset_identity_title, new Object[0]);
                DialogParams params = builder.params;
                params.title = title;
                params.message = AppResources.sAppContext.getString(R.string.reset_identity_message, new Object[0]);
                builder.setNegativeButton(AppResources.sAppContext.getString(R.string.cancel, new Object[0]), null);
                // Cancel has no listener, while confirming passes the fragment and activity to a
                // DialogClickHandler of kind 2.
                builder.setPositiveButton(AppResources.sAppContext.getString(R.string.regenerate, new Object[0]), new DialogClickHandler(vmEditorFragment, mainActivity, (byte) 2));
                builder.show();
        }
    }
}
