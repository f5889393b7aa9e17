/*
 * Forwards layout changes of the display root to the activity.
 */
package unnamed;

import android.view.View;

import com.dalbelix.app.DisplayActivity;

/** Re-fits the guest surface when the display root's layout changes. */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final DisplayActivity activity;
    public final byte kind;

    public LayoutChangeListener(DisplayActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Runs on every layout pass the listener receives, even when the bounds did not change,
        // and the kind is not consulted.
        activity.updateLayoutSize();
    }
}
