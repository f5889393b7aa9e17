/*
 * Adds no behaviour to MaterialButton, only two public fields that the group's width animation
 * reads and writes. The constructor is the one used when the button is inflated from layout XML.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

/**
 * A button of a button group whose width is animated: the layout params to apply once the animation step ran
 * ({@code pendingLayoutParams}) and the width it was animating to ({@code targetWidth}, unset afterwards).
 */
public final class GroupButton extends MaterialButton {
    public LinearLayout.LayoutParams pendingLayoutParams;
    public float targetWidth;

    public GroupButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
