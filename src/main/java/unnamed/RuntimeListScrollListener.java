/*
 * On each touch down the list tells its parent whether it may intercept: interception is forbidden
 * while the list can scroll horizontally in either direction. It always returns false, so it never
 * takes the event itself.
 */
package unnamed;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** Keeps a horizontal shortcut list scrollable inside the vertically scrolling VM list. */
public final class RuntimeListScrollListener extends RecyclerView.SimpleOnItemTouchListener {
    public final RecyclerView list;

    public RuntimeListScrollListener(RecyclerView list) {
        this.list = list;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && view.getParent() != null) {
            view.getParent().requestDisallowInterceptTouchEvent(
                    view.canScrollHorizontally(1) || view.canScrollHorizontally(-1));
        }
        return false;
    }
}
