/*
 * A button that only passes its context, XML attributes and default style attribute on to
 * AppCompatButton, and adds no behaviour of its own.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** Button with AppCompat tinting and text styling. */
public class StyledButton extends AppCompatButton {
    public StyledButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
