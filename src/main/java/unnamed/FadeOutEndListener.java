/*
 * Listens for the end of the end icon's fade-out. It then lets the delegate redraw the icon in its
 * new state and starts the fade-in.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** When the end icon has faded out, it is redrawn in its new state and faded back in. */
public final class FadeOutEndListener extends AnimatorListenerAdapter {
    public final ExposedDropdownEndIconDelegate delegate;

    public FadeOutEndListener(ExposedDropdownEndIconDelegate delegate, byte kind) {
        this.delegate = delegate;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // onToggled runs before fadeInAnimator starts, so the icon changes while it is faded out
        // rather than during the fade-in.
        delegate.onToggled();
        delegate.fadeInAnimator.start();
    }
}
