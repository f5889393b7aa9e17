/*
 * Spinner that records its configured dropdown width and can measure its items to size the
 * dropdown to their content.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

/** Spinner whose items drop down in a {@link SpinnerDropdownPopup}. */
public class DropdownSpinner extends AppCompatSpinner {
    public final Rect tempRect = new Rect();
    /** Dropdown width: MATCH_PARENT, WRAP_CONTENT or pixels. */
    public int dropDownWidthMode;

    public DropdownSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once from the spinner's attributes in the constructor.
        dropDownWidthMode = getDropDownWidth();
    }

    /** Width of the widest of up to 15 items around the selection, plus the background's padding. */
    public int measureContentWidth(SpinnerAdapter adapter, Drawable background) {
        if (adapter == null) {
            return 0;
        }
        int width = 0;
        View itemView = null;
        int itemType = 0;
        // UNSPECIFIED specs let each item report its natural width.
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);
        // Picks up to 15 positions near the selection: with 40 items and selection 30, end is 40
        // and start moves back to 25, giving 25..39; no selection (-1) starts at 0.
        int start = Math.max(0, getSelectedItemPosition());
        int end = Math.min(adapter.getCount(), start + 15);
        start = Math.max(0, start - (15 - (end - start)));
        for (int i = start; i < end; i++) {
            int positionType = adapter.getItemViewType(i);
            // A recycled view is reused only for the same view type; a type change passes null so
            // the adapter inflates a matching view.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }
            itemView = adapter.getView(i, itemView, this);
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, itemView.getMeasuredWidth());
        }
        if (background != null) {
            // The background's padding is added so the dropdown fits the widest item inside its
            // frame.
            background.getPadding(tempRect);
            width += tempRect.left + tempRect.right;
        }
        return width;
    }
}
