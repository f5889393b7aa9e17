/*
 * Passes window focus gains to one of two owners, chosen by kind: kind 0 treats the owner as a
 * CapabilityGuideController, and any other kind treats it as an UpdateUi. The owner must match the
 * kind, or the cast throws ClassCastException.
 */
package unnamed;

import android.view.ViewTreeObserver;

import com.dalbelix.app.update.UpdateUi;

/**
 * Window focus changes: kind 0 lets the capability guide look again at the settings the user may have changed
 * while away; kind 1 lets the update prompt show what waited for the window to gain focus.
 */
public final class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final Object owner;
    public final byte kind;

    public WindowFocusListener(Object owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus losses end here, so only gaining focus reaches either owner.
        if (!hasFocus) {
            return;
        }
        if (kind == 0) {
            ((CapabilityGuideController) owner).checkFocusReturn();
        } else {
            ((UpdateUi) owner).updateDialogState();
        }
    }
}
