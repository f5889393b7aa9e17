/*
 * Layout listener for a spinner dropdown popup; it only acts when kind is 1. After each layout
 * pass it either dismisses the popup or moves it back into place.
 */
package unnamed;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

/** Keeps a shown spinner dropdown in step with its spinner's layout (kind 1). */
public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final SpinnerDropdownPopup popup;
    private final byte kind;
    /**
     * Reused on every layout pass, so no new Rect is created each time.
     */
    private final Rect visibleRect = new Rect();

    public GlobalLayoutListener(SpinnerDropdownPopup popup, byte kind) {
        this.popup = popup;
        this.kind = kind;
    }

    @Override
    public void onGlobalLayout() {
        if (kind != 1) {
            return;
        }
        DropdownSpinner spinner = popup.anchorSpinner;
        // getGlobalVisibleRect returns false when the spinner is fully clipped off screen. That,
        // or a spinner no longer attached, dismisses the popup. Otherwise the popup is laid out
        // and shown again to follow the spinner.
        if (!(spinner.isAttachedToWindow() && spinner.getGlobalVisibleRect(visibleRect))) {
            popup.dismiss();
        } else {
            popup.recomputeLayout();
            popup.show();
        }
    }
}
