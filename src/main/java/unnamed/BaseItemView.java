/*
 * An abstract base over material's NavigationBarItemView that adds only a constructor taking a
 * context.
 */
package unnamed;

import android.content.Context;

import com.google.android.material.navigation.NavigationBarItemView;

/** An item (icon and label) of a bottom navigation bar or navigation rail. */
public abstract class BaseItemView extends NavigationBarItemView {
    public BaseItemView(Context context) {
        super(context);
    }
}
