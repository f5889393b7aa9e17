/*
 * Bundles the layout and its end icon so a delegate can be built from one argument; getContext
 * always returns the layout's context.
 */
package unnamed;

import android.content.Context;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

/** The end part of a TextInputLayout that an end-icon delegate works on: the layout and its end icon view. */
public class EndIconContext {
    public final TextInputLayout textInputLayout;
    public final CheckableImageButton endIconView;

    public EndIconContext(TextInputLayout textInputLayout, CheckableImageButton endIconView) {
        this.textInputLayout = textInputLayout;
        this.endIconView = endIconView;
    }

    public Context getContext() {
        // No context field is kept; the layout supplies it on each call.
        return textInputLayout.getContext();
    }
}
