/*
 * Binds one VM profile and tag to the long-press action.
 */
package unnamed;

import android.view.View;

/** A long press on a VM card's shortcut takes the app off the VM's quick launch. */
public final class ItemLongClickListener implements View.OnLongClickListener {
    public final HomeListAdapter adapter;
    public final DeviceProfile profile;
    public final String tag;

    public ItemLongClickListener(HomeListAdapter adapter, DeviceProfile profile, String tag) {
        this.adapter = adapter;
        this.profile = profile;
        this.tag = tag;
    }

    @Override
    public boolean onLongClick(View view) {
        // The owner must be a RuntimeCardHolder. The result of the removal is returned as the
        // long-press result, so a failed removal leaves the press unconsumed.
        return ((RuntimeCardHolder) adapter.owner).host.removeVmEntry(profile.userId, tag);
    }
}
