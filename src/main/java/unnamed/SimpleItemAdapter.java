/*
 * Extends ArrayAdapter so that each item row gets a highlight background when its text equals the
 * dropdown field's current text.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** Adapter for a {@link DropdownAutoComplete}'s simple items; the item matching the field's text shows the selected colour. */
public final class SimpleItemAdapter extends ArrayAdapter<String> {
    private final DropdownAutoComplete dropdown;

    public SimpleItemAdapter(DropdownAutoComplete dropdown, Context context, int layoutRes, String[] items) {
        super(context, layoutRes, items);
        this.dropdown = dropdown;
    }

    /** Redraws the items after the selected colours changed. */
    public void notifyChanged() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Only TextView rows are highlighted; any other row view is returned as the base adapter
        // built it.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            boolean selected = dropdown.getText().toString().contentEquals(textView.getText());
            // Setting null on unselected rows clears any highlight a recycled view may still
            // carry.
            textView.setBackground(selected ? selectedItemDrawable() : null);
        }
        return view;
    }

    private Drawable selectedItemDrawable() {
        int color = dropdown.getSimpleItemSelectedColor();
        // A colour of 0 means no highlight, so the row gets no background.
        if (color == 0) {
            return null;
        }
        Drawable colorDrawable = new ColorDrawable(color);
        ColorStateList ripple = dropdown.getSimpleItemSelectedRippleColor();
        // With a ripple colour, the selected colour becomes the ripple's content, with no mask.
        // Without one, the plain colour drawable is used.
        return ripple != null ? new RippleDrawable(ripple, colorDrawable, null) : colorDrawable;
    }
}
