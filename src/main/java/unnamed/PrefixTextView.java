/*
 * An AppCompatTextView with only the two inflation constructors, so it can be declared in layouts;
 * all tinting and text behaviour comes from the superclass.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Text view with AppCompat tinting and text styling. */
public class PrefixTextView extends AppCompatTextView {
    public PrefixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefixTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
