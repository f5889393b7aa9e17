/*
 * Holds one TextView, set once by the constructor.
 */
package unnamed;

import android.widget.TextView;

/** Emoji support of a text view. */
public final class TextViewHelper {
    public final TextView textView;

    public TextViewHelper(TextView textView) {
        this.textView = textView;
    }
}
