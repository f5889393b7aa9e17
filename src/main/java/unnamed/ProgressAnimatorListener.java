/*
 * An animator listener for a ProgressAnimationDrawable whose kind selects the event it handles:
 * kind 0 acts on each repeat, kind 1 on the end, and other kinds do nothing.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class ProgressAnimatorListener extends AnimatorListenerAdapter {
    public final ProgressAnimationDrawable owner;
    public final byte kind;

    public ProgressAnimatorListener(ProgressAnimationDrawable owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        if (kind == 0) {
            // Next cycle: the indicator takes the next colour.
            int[] offsets = owner.config.offsets;
            // Cycles the index with wrap-around: with three offsets it goes 0, 1, 2, 0, and the
            // first segment takes that offset. offsets must not be empty, since the modulo divides
            // by its length.
            owner.segmentIndex = (owner.segmentIndex + 1) % offsets.length;
            owner.segments.get(0).offset = offsets[owner.segmentIndex];
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (kind == 1) {
            owner.stopAnimation();
            // The end callback is optional and receives the drawable's own owner, not the
            // drawable.
            if (owner.animationCallback != null) {
                owner.animationCallback.onAnimationEnd(owner.owner);
            }
        }
    }
}
