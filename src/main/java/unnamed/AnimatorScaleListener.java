/*
 * Stores each new system animator duration scale in the shared FrameAnimator's frameScale field.
 */
package unnamed;

import android.animation.ValueAnimator;

/** Follows the system animator duration scale for the frame-stepped animations (API 33+). */
public final class AnimatorScaleListener implements ValueAnimator.DurationScaleChangeListener {
    @Override
    public void onChanged(float scale) {
        FrameAnimator.instance().frameScale = scale;
    }
}
