/*
 * Animates an indeterminate linear progress bar by driving one shared fraction property from 0 to
 * 1 with two ObjectAnimators. The repeat animator loops during normal running. The finish animator
 * carries the fraction from wherever it stopped up to 1, so a cycle can end smoothly.
 * ensureAnimators creates both lazily, and start and updateDurations call it first; stop cancels
 * only the repeat animator. Segment colors go back to the first indicator color whenever the
 * animation starts or its durations change.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback;

import com.dalbelix.app.x86_64.R;

import java.util.ArrayList;

public final class LinearIndeterminateDrawable extends IndeterminateDrawableBase {

  public static final int[] EMPTY_INT_ARRAY = new int[] {};
  public static final int[] EMPTY_INT_ARRAY_B = new int[] {};
  /**
   * Shared by both animators, so either one writes the same fraction on this drawable.
   */
  public static final FractionProperty ANIMATION_FRACTION_PROPERTY =
       new FractionProperty(Float.class, "animationFraction", (byte) 11);

  public final LinearSpec spec;
  @Nullable public ObjectAnimator finishAnimator;
  @Nullable public ObjectAnimator repeatAnimator;
  public int segmentIndex = 0;
  public float currentFraction;
  @Nullable public AnimationCallback callback = null;
  public boolean finishing;
  @NonNull public final Interpolator[] interpolators;

  public LinearIndeterminateDrawable(@NonNull Context context, @NonNull LinearSpec spec) {
    super(2);
    this.spec = spec;

    interpolators =
        new Interpolator[] {
          AnimationUtils.loadInterpolator(context, R.anim.linear_indeterminate_line1_head_interpolator),
          AnimationUtils.loadInterpolator(context, R.anim.linear_indeterminate_line1_tail_interpolator),
          AnimationUtils.loadInterpolator(context, R.anim.linear_indeterminate_line2_head_interpolator),
          AnimationUtils.loadInterpolator(context, R.anim.linear_indeterminate_line2_tail_interpolator)
        };
  }

  /**
   * Returns to the first segment index and paints every segment with the first indicator color.
   */
  public final void resetSegments() {
    segmentIndex = 0;
    ArrayList list = (ArrayList) segments;
    int size = list.size();
    int i = 0;
    while (i < size) {
      Object segment = list.get(i);
      i++;
      ((Segment) segment).color = spec.indicatorColors[0];
    }
  }

  public final void ensureAnimators() {
    ObjectAnimator animator = repeatAnimator;
    ProgressSpec spec = this.spec;
    FractionProperty property = ANIMATION_FRACTION_PROPERTY;
    if (animator == null) {
      repeatAnimator = ObjectAnimator.ofFloat(this, property, new float[] {0.0F, 1.0F});
      // Scales an 1800 ms cycle, so a scale of 0.5 gives 900 ms; a null interpolator makes the
      // motion linear, and a repeat count of -1 repeats without end.
      repeatAnimator.setDuration((long) (spec.durationScale * 1800.0F));
      repeatAnimator.setInterpolator(null);
      repeatAnimator.setRepeatCount(-1);
      repeatAnimator.addListener(new FractionAnimatorListener(this, (byte) 0));
    }
    if (finishAnimator == null) {
      // With a single target value, the animator starts from the property's current value and ends
      // at 1.
      finishAnimator = ObjectAnimator.ofFloat(this, property, new float[] {1.0F});
      finishAnimator.setDuration((long) (spec.durationScale * 1800.0F));
      finishAnimator.setInterpolator(null);
      finishAnimator.addListener(new FractionAnimatorListener(this, (byte) 1));
    }
  }

  @Override
  public final void start() {
    // Must run first, because repeatAnimator may still be null.
    ensureAnimators();
    resetSegments();
    repeatAnimator.start();
  }

  @Override
  public final void restartIfVisible() {
    Animator finishAnimator = this.finishAnimator;
    // Acts only once the finish animator exists and is not already running.
    if (finishAnimator != null && !finishAnimator.isRunning()) {
      stop();
      // Let the current cycle run out from the current fraction
      if (((ProgressDrawable) drawable).isVisible()) {
        this.finishAnimator.setFloatValues(currentFraction, 1.0F);
        // The remaining time is proportional to the fraction left: at 0.25 done this gives (1 -
        // 0.25) * 1800 = 1350 ms.
        this.finishAnimator.setDuration((long) ((1.0F - currentFraction) * 1800.0F));
        this.finishAnimator.start();
      }
    }
  }

  @Override
  public final void setCallback(@Nullable AnimationCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void updateDurations() {
    // Reapplies the scaled duration to both animators, creating them first if needed.
    ensureAnimators();
    ObjectAnimator animator = repeatAnimator;
    ProgressSpec spec = this.spec;
    animator.setDuration((long) (spec.durationScale * 1800.0F));
    finishAnimator.setDuration((long) (spec.durationScale * 1800.0F));
    resetSegments();
  }

  @Override
  public final void stop() {
    Animator animator = repeatAnimator;
    if (animator != null) {
      animator.cancel();
    }
  }

  @Override
  public final void clearCallback() {
    callback = null;
  }

}
