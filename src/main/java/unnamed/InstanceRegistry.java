/*
 * Static helper used by view bindings to find a view by id below a root.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

/** View look-up of a binding: the view with the id among the root's children and their descendants. */
public final class InstanceRegistry {
    private InstanceRegistry() {
    }

    public static View findView(View rootView, int id) {
        // A root that is not a group returns null, and the root itself is never matched; only its
        // children's subtrees are searched.
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        int count = group.getChildCount();
        // Children are searched in order, so the first match in child order wins when an id
        // appears twice.
        for (int i = 0; i < count; i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
