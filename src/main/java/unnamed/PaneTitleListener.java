/*
 * Tracks each watched view's last known visibility. On every global layout it sends a pane
 * appeared or disappeared accessibility event for each view whose visibility changed. The map
 * holds its views weakly, so views that have been garbage-collected drop out.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;

import java.util.Map;
import java.util.WeakHashMap;

/** Watches views with a pane title and reports them appearing or disappearing. */
public final class PaneTitleListener implements ViewTreeObserver.OnGlobalLayoutListener, View.OnAttachStateChangeListener {
    public final WeakHashMap<View, Boolean> paneTitleViews = new WeakHashMap<>();

    @Override
    public void onGlobalLayout() {
        for (Map.Entry<View, Boolean> entry : paneTitleViews.entrySet()) {
            View view = entry.getKey();
            // A view counts as visible only when it is shown in the hierarchy and its window is
            // visible. The stored flag is then updated so each change is announced once.
            boolean visible = view.isShown() && view.getWindowVisibility() == View.VISIBLE;
            if (entry.getValue() != visible) {
                ViewCompat.sendAccessibilityStateChanged(view, visible
                        ? AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_APPEARED
                        : AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_DISAPPEARED);
                entry.setValue(visible);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // Attaching a view registers this listener for global layouts on that view's tree
        // observer.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
