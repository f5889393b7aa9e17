/*
 * Animator listener for a linear indeterminate drawable, with two roles chosen by kind. Kind 0
 * moves every segment to the next indicator colour on each repeat. Kind 1 stops the drawable when
 * the animation ends and tells its callback.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class FractionAnimatorListener extends AnimatorListenerAdapter {
  public final LinearIndeterminateDrawable owner;
  public final byte kind;

  public FractionAnimatorListener(LinearIndeterminateDrawable owner, byte kind) {
    this.owner = owner;
    this.kind = kind;
  }

  @Override
  public void onAnimationRepeat(Animator animation) {
    if (kind == 0) {
      // Next cycle: both lines take the next indicator colour.
      int[] colors = owner.spec.indicatorColors;
      // Wraps around the colour list; with three colours, index 2 goes back to 0.
      owner.segmentIndex = (owner.segmentIndex + 1) % colors.length;
      for (Segment segment : owner.segments) {
        segment.color = colors[owner.segmentIndex];
      }
    }
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    // Only kind 1 reacts to the end; a kind 0 listener ignores it.
    if (kind == 1) {
      owner.stop();
      // The callback is optional; without one, the drawable is only stopped.
      if (owner.callback != null) {
        owner.callback.onAnimationEnd(owner.drawable);
      }
    }
  }
}
