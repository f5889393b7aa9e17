/*
 * When run, marks the view as not shown by setting shownAt to -1, then hides it with GONE.
 */
package unnamed;

/** Hides a {@link ProgressView} once its minimum showing time has passed. */
public final class ProgressRunnable implements Runnable {
    public final ProgressView view;

    public ProgressRunnable(ProgressView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.shownAt = -1L;
        view.setVisibility(android.view.View.GONE);
    }
}
