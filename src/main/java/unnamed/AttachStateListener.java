/*
 * A one-shot listener: on the first attach it unregisters itself, then asks the newly attached
 * view for a new insets pass.
 */
package unnamed;

import android.view.View;

/** Asks for window insets once the view is attached. */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    @Override
    public void onViewAttachedToWindow(View view) {
        view.removeOnAttachStateChangeListener(this);
        view.requestApplyInsets();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
