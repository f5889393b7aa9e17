/*
 * Static forwarder to ViewGroup.setTransitionGroup, which sets whether the group animates as one
 * unit.
 */
package unnamed;

import android.view.ViewGroup;

public final class ViewGroupCompatImpl {
    private ViewGroupCompatImpl() {
    }

    public static void setTransitionGroup(ViewGroup viewGroup, boolean transitionGroup) {
        viewGroup.setTransitionGroup(transitionGroup);
    }
}
