/*
 * A ListView in dropdown style whose touch-mode answer can be forced to true, which hides the
 * selection highlight while listSelectionHidden is set.
 */
package unnamed;

import android.content.Context;
import android.widget.ListView;

/** The list view of a {@link DropdownPopup}. */
public class PopupListView extends ListView {
    private final boolean hijackFocus;
    private boolean listSelectionHidden;

    public PopupListView(Context context, boolean hijackFocus) {
        super(context, null, android.R.attr.dropDownListViewStyle);
        this.hijackFocus = hijackFocus;
        // A cache colour hint of 0 (transparent) keeps scrolling from painting a solid colour
        // behind the rows.
        setCacheColorHint(0);
    }

    public void setListSelectionHidden(boolean hidden) {
        listSelectionHidden = hidden;
    }

    @Override
    public boolean isInTouchMode() {
        // A list that takes focus from its anchor shows no selection until keys move it.
        return (hijackFocus && listSelectionHidden) || super.isInTouchMode();
    }
}
