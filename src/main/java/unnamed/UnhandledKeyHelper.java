/*
 * Walks a view tree looking for an unhandled-key target, descending only into views present in
 * unhandledKeyViews and visiting children from last to first.
 */
package unnamed;

import com.dalbelix.app.x86_64.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class UnhandledKeyHelper {
    public static final java.util.ArrayList pendingViews = new java.util.ArrayList();
    public WeakHashMap unhandledKeyViews;
    public android.util.SparseArray tagStore;
    public WeakReference rootRef;

    public final android.view.View findKeyTarget(android.view.View view) {
        WeakHashMap review = unhandledKeyViews;
        // A null map or an unregistered view ends the search for that branch.
        if (review == null || !review.containsKey(view)) {
            return null;
        }
        if (view instanceof android.view.ViewGroup group) {
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                android.view.View child = findKeyTarget(group.getChildAt(i));
                if (child != null) {
                    return child;
                }
            }
        }
        java.util.ArrayList listeners = (java.util.ArrayList) view.getTag(R.id.tag_unhandled_key_listeners);
        // Only the last listener in the list is touched; an empty list skips the report.
        if (listeners != null && (listeners.size() - 1) >= 0) {
            listeners.get(listeners.size() - 1).getClass();
            ErrorReporter.report();
        }
        return null;
    }
}
