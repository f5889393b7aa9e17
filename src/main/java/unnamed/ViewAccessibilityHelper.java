/*
 * Held weakly so the helper does not keep its view alive; get() may return null once the view has
 * been collected.
 */
package unnamed;

import android.view.View;

import java.lang.ref.WeakReference;

/** Per-view helper kept by ViewCompat.getViewHelper, holding its view weakly. */
public final class ViewAccessibilityHelper {
    public final WeakReference<View> view;

    public ViewAccessibilityHelper(View view) {
        this.view = new WeakReference<>(view);
    }
}
