/*
 * Feeds DiffUtil the two VM lists so the adapter receives minimal insert, remove, move and change
 * updates.
 */
package unnamed;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/** The VM list before and after a change: a row is the same VM by id, unchanged when its shown fields are. */
public final class DiffCallback extends DiffUtil.Callback {
    public final List<DeviceProfile> oldItems;
    public final List<DeviceProfile> newItems;

    public DiffCallback(List<DeviceProfile> oldItems, List<DeviceProfile> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Identity is userId equality; the old entry's userId must be non-null.
        return oldItems.get(oldPosition).userId.equals(newItems.get(newPosition).userId);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        // Contents compare the strings that describeVm builds, so a field describeVm leaves out
        // never marks a row as changed.
        return VmListPage.describeVm(oldItems.get(oldPosition)).equals(VmListPage.describeVm(newItems.get(newPosition)));
    }
}
