/*
 * One-shot pre-draw hook that removes itself before running its task.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

/** Runs its task once, before the view's next drawing; detaching the view or {@link #detach()} cancels it. */
public final class ListAttachListener implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
    public final View view;
    public final Runnable task;
    public ViewTreeObserver observer;

    public ListAttachListener(View view, Runnable task) {
        this.view = view;
        this.task = task;
        // The observer is kept so it can be removed from later; it is refreshed when the view
        // attaches again.
        this.observer = view.getViewTreeObserver();
    }

    @Override
    public boolean onPreDraw() {
        // The hook is removed before the task runs, so a redraw the task causes cannot run it a
        // second time.
        detach();
        task.run();
        // Returning true lets the current frame draw.
        return true;
    }

    public void detach() {
        // A stale observer can no longer be used, so removal falls back to the view's current
        // observer.
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        } else {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        view.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View attached) {
        observer = attached.getViewTreeObserver();
    }

    @Override
    public void onViewDetachedFromWindow(View detached) {
        detach();
    }
}
