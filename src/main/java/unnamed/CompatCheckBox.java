/*
 * A plain subclass of AppCompatCheckBox with only the three-argument constructor.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/** Check box with AppCompat tinting. */
public class CompatCheckBox extends AppCompatCheckBox {
    public CompatCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
