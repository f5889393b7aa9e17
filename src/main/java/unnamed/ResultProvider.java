/*
 * The default onCheckedChanged copies the checked ids into a new raw ArrayList and passes it to
 * onListChanged, so the receiver gets its own list, separate from the group's.
 */
package unnamed;

import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;

/** Told the checked chips of a chip group (in {@link #onListChanged}) whenever they change. */
public interface ResultProvider extends ChipGroup.OnCheckedStateChangeListener {
    void onListChanged(ArrayList checkedIds);

    @Override
    default void onCheckedChanged(ChipGroup group, List<Integer> checkedIds) {
        onListChanged(new ArrayList(checkedIds));
    }
}
