/*
 * The owner is cast according to the kind, so it must be a SpinnerDropdownPopup for kind 0 and a
 * DropdownAutoComplete for any other kind.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

/** Item clicks in a dropdown list: kind 0 a spinner's dropdown, kind 1 a {@link DropdownAutoComplete}'s popup. */
public final class ItemSelectedListener implements AdapterView.OnItemClickListener {
    private final Object owner;
    private final byte kind;

    public ItemSelectedListener(Object owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (kind == 0) {
            SpinnerDropdownPopup popup = (SpinnerDropdownPopup) owner;
            DropdownSpinner spinner = popup.anchorSpinner;
            spinner.setSelection(position);
            // The selection is always set; an item click is performed only when the spinner has a
            // listener, and the popup is dismissed either way.
            if (spinner.getOnItemClickListener() != null) {
                spinner.performItemClick(view, position, popup.adapter.getItemId(position));
            }
            popup.dismiss();
            return;
        }
        DropdownAutoComplete dropdown = (DropdownAutoComplete) owner;
        DropdownPopup popup = dropdown.popup;
        PopupListView list = popup.modalLayer;
        // A negative position means no row position was given, so the list's currently selected
        // item is used instead.
        Object selectedItem = position < 0 ? list.getSelectedItem() : dropdown.getAdapter().getItem(position);
        // The text is replaced without filtering, given by the false argument, so choosing an item
        // does not reopen suggestions.
        dropdown.setText(DropdownAutoComplete.selectionAsText(dropdown, selectedItem), false);
        AdapterView.OnItemClickListener userListener = dropdown.getOnItemClickListener();
        if (userListener != null) {
            // Missing view or position values are filled from the list's selection, so the
            // listener always receives a consistent row.
            if (view == null || position < 0) {
                view = list.getSelectedView();
                position = list.getSelectedItemPosition();
                id = list.getSelectedItemId();
            }
            userListener.onItemClick(list, view, position, id);
        }
        popup.dismiss();
    }
}
