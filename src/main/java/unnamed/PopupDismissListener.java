/*
 * Detaches a global layout listener from the view tree of the spinner that anchors a dropdown once
 * that dropdown is dismissed, so the listener stops running for a closed popup.
 */
package unnamed;

import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

/** Removes a spinner dropdown's layout listener when the dropdown closes. */
public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    private final SpinnerDropdownPopup popup;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public PopupDismissListener(SpinnerDropdownPopup popup, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        this.popup = popup;
        this.layoutListener = layoutListener;
    }

    @Override
    public void onDismiss() {
        // The observer is fetched at dismiss time rather than kept, since a view's
        // ViewTreeObserver can be replaced when the view is attached to a window.
        ViewTreeObserver observer = popup.anchorSpinner.getViewTreeObserver();
        if (observer != null) {
            observer.removeOnGlobalLayoutListener(layoutListener);
        }
    }
}
