/*
 * A base view group for a navigation bar's items. Subclasses lay out the child item views, and
 * this class answers label and selection queries by scanning those children. The owner sets
 * labelVisibilityMode and itemIconGravity directly.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** The row of item views of a navigation bar: label mode, icon gravity and which item is selected. */
public abstract class MenuViewBase extends ViewGroup {
    /** -1 auto, 0 selected, 1 labeled, 2 unlabeled (as in NavigationBarView). */
    public int labelVisibilityMode = -1;
    /** 0 icon above the label, 1 icon at the start of the label. */
    public int itemIconGravity;

    public MenuViewBase(Context context) {
        super(context);
    }

    /** Whether items shift: only the selected one shows its label. */
    public static boolean shouldShowLabels(int labelVisibilityMode, int childCount) {
        // In auto mode (-1), items shift only when there are more than three children, so 4 items
        // shift and 3 do not; otherwise only mode 0 shifts.
        return labelVisibilityMode == -1 ? childCount > 3 : labelVisibilityMode == 0;
    }

    public int getLabelVisibilityMode() {
        return this.labelVisibilityMode;
    }

    public int getItemIconGravity() {
        return this.itemIconGravity;
    }

    /** Item views that are not gone. */
    public int getCurrentVisibleContentItemCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            // GONE children take no space and are not counted; INVISIBLE ones are.
            if (getChildAt(i).getVisibility() != View.GONE) {
                count++;
            }
        }
        return count;
    }

    /** Index of the selected item view, 0 if none is selected. */
    public int getSelectedItemPosition() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).isSelected()) {
                return i;
            }
        }
        // With nothing selected, position 0 is reported, the same as when the first child is
        // selected.
        return 0;
    }
}
