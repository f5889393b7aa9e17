/*
 * A back callback that is enabled from construction. A back press hands the object itself to
 * OnBackPressedDispatcher.dispatch, so the handling there can read owner and kind.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;

/** An activity's back handling: kind 0 the display, 1 a fragment manager, 2 the main window. */
public final class ActivityBackCallback extends OnBackPressedCallback {
    public final Object owner;
    public final byte kind;
    /** Run when the callback is removed from a dispatcher. */
    public Runnable removalRunnable;

    public ActivityBackCallback(Object owner, byte kind) {
        super(true);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        OnBackPressedDispatcher.dispatch(this);
    }
}
