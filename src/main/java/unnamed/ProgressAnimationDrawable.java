/*
 * Animates an indeterminate progress indicator with two ObjectAnimators. One repeats over 6000 ms
 * and drives the animation fraction; the other runs once over 500 ms and drives the completion
 * fraction. Both durations are scaled by config.durationScale. The animators are created lazily by
 * ensureAnimators, which startAnimation and resetAnimators call before using them; both methods
 * also rewind to segment 0 at the first configured offset. restartIfVisible plays the completion
 * run only when the owning host is visible and otherwise cancels the repeating run.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback;

import com.google.android.material.animation.AnimationUtils;

import com.dalbelix.app.x86_64.R;

public final class ProgressAnimationDrawable extends IndicatorBase {
    /**
     * Four start times, 1500 ms apart, within the 6000 ms base cycle.
     */
    public static final int[] SEGMENT_START_DELAYS = {0, 1500, 3000, 4500};
    public static final TimeInterpolator DEFAULT_EASING = AnimationUtils.FAST_OUT_SLOW_IN_INTERPOLATOR;
    public static final float[] END_FRACTIONS = {0.1f, 0.87f};
    public static final IndicatorProperty ANIMATION_FRACTION =
            new IndicatorProperty(Float.class, "animationFraction", (byte) 7);
    public static final IndicatorProperty COMPLETE_END_FRACTION =
            new IndicatorProperty(Float.class, "completeEndFraction", (byte) 8);

    public final ProgressConfig config;
    public final TimeInterpolator interpolator;
    /**
     * Index of the current segment; set back to 0 by startAnimation and resetAnimators.
     */
    public int segmentIndex = 0;
    public ObjectAnimator indeterminateAnimator;
    public ObjectAnimator completeAnimator;
    public float segmentFraction;
    public float completeFraction;
    public AnimationCallback animationCallback = null;

    public ProgressAnimationDrawable(Context context, ProgressConfig config) {
        // startAnimation and resetAnimators read segments.get(0) and config.offsets[0], so both
        // must hold at least one entry.
        super(1);
        this.config = config;
        interpolator = FeatureFlags.loadInterpolator(
                context, R.attr.motionEasingStandardInterpolator, DEFAULT_EASING);
    }

    public final void ensureAnimators() {
        if (indeterminateAnimator == null) {
            indeterminateAnimator = ObjectAnimator.ofFloat(this, ANIMATION_FRACTION, 0.0f, 1.0f);
            // Example: a durationScale of 0.5 gives a 3000 ms cycle; the cast drops any fraction
            // of a millisecond.
            long duration1 = (long) (config.durationScale * 6000.0f);
            indeterminateAnimator.setDuration(duration1);
            // A null interpolator makes the cycle advance linearly, and a repeat count of -1 is
            // ValueAnimator.INFINITE, so the run loops until it is cancelled.
            indeterminateAnimator.setInterpolator(null);
            indeterminateAnimator.setRepeatCount(-1);
            indeterminateAnimator.addListener(new ProgressAnimatorListener(this, (byte) 0));
        }
        if (completeAnimator == null) {
            completeAnimator = ObjectAnimator.ofFloat(this, COMPLETE_END_FRACTION, 0.0f, 1.0f);
            long duration2 = (long) (config.durationScale * 500.0f);
            completeAnimator.setDuration(duration2);
            // No interpolator is set here, so the ObjectAnimator default easing applies to the
            // completion run.
            completeAnimator.addListener(new ProgressAnimatorListener(this, (byte) 1));
        }
    }

    @Override
    public final void startAnimation() {
        ensureAnimators();
        segmentIndex = 0;
        DrawableState firstSegment = this.segments.get(0);
        int firstOffset = config.offsets[0];
        firstSegment.offset = firstOffset;
        segmentFraction = 0.0f;
        indeterminateAnimator.start();
    }

    @Override
    public final void stopAnimation() {
        if (indeterminateAnimator != null) {
            indeterminateAnimator.cancel();
        }
    }

    @Override
    public final void resetAnimators() {
        ensureAnimators();
        // Durations are recomputed even for animators that already exist, so a durationScale
        // changed since creation takes effect.
        long duration = (long) (config.durationScale * 6000.0f);
        indeterminateAnimator.setDuration(duration);
        long duration2 = (long) (config.durationScale * 500.0f);
        completeAnimator.setDuration(duration2);
        // Rewinds the same state that startAnimation does, but does not start the animator.
        segmentIndex = 0;
        DrawableState firstSegment = this.segments.get(0);
        int firstOffset = config.offsets[0];
        firstSegment.offset = firstOffset;
        segmentFraction = 0.0f;
    }

    @Override
    public final void restartIfVisible() {
        // Does nothing before the animators exist or while a completion run is in progress, so
        // repeated calls do not restart it.
        if (completeAnimator == null) {
            return;
        }
        if (completeAnimator.isRunning()) {
            return;
        }
        // owner must be a DrawableHost, or this cast throws.
        DrawableHost parent = (DrawableHost) this.owner;
        if (parent.isVisible()) {
            completeAnimator.start();
        } else {
            // When the host is hidden, the repeating run is cancelled instead of playing a
            // completion run.
            stopAnimation();
        }
    }

    @Override
    public final void setAnimationCallback(AnimationCallback callback) {
        animationCallback = callback;
    }

    @Override
    public final void unregisterCallback() {
        animationCallback = null;
    }
}
