/*
 * Applies each frame of a value animation to the dropdown end icon's alpha.
 */
package unnamed;

import android.animation.ValueAnimator;

/** Fade of the exposed-dropdown end icon: each animation frame sets the icon's alpha. */
public final class EndIconFadeListener implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final byte kind;

    public EndIconFadeListener(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }

    /**
     * The animator must produce Float values, as ValueAnimator.ofFloat does, and target must be an
     * ExposedDropdownEndIconDelegate, or the casts throw.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ((ExposedDropdownEndIconDelegate) target).endIconView.setAlpha((Float) animation.getAnimatedValue());
    }
}
