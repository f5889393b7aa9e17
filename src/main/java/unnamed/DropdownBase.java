/*
 * Adds no behaviour to AppCompatAutoCompleteTextView beyond the attribute-set constructor used
 * when inflating from layout XML.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/** Auto-complete text field with AppCompat tinting. */
public class DropdownBase extends AppCompatAutoCompleteTextView {
    public DropdownBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
