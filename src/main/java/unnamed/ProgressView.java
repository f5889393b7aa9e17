/*
 * A ProgressBar that records in shownAt when it became visible, with -1 meaning not shown;
 * ProgressRunnable resets that value and hides the bar.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A progress bar that stays up for a minimum time once shown, and hides when its animated level completes. */
public final class ProgressView extends ProgressBar {
    /** Ends the bar once its level animation has settled (an end listener of an {@link AnimatedValue}). */
    public static final class EndListener {
        public final ProgressView view;

        public EndListener(ProgressView view) {
            this.view = view;
        }
    }

    public final ProgressRunnable delayedRunnable = new ProgressRunnable(this);
    /**
     * Posting this runnable shows the bar through showNow and stamps the time it appeared.
     */
    public final Runnable hidePending = this::showNow;
    public long shownAt = -1L;
    /**
     * Minimum visible time in milliseconds, on the same uptime clock as shownAt.
     */
    public long minShowTime = 500L;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the bar and remembers when, for the minimum showing time. */
    public final void showNow() {
        shownAt = SystemClock.uptimeMillis();
        setVisibility(VISIBLE);
    }
}
