/*
 * Abstract driver for an indeterminate progress drawable. It holds the target drawable and a fixed
 * list of segments created up front, and subclasses implement animation start, stop, restart,
 * duration update and callback handling.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class IndeterminateDrawableBase {
  public Drawable drawable;
  public final List<Segment> segments = new ArrayList<>();

  /**
   * Creates one Segment per count so subclasses can index the list directly; a count of 0 leaves
   * it empty.
   */
  public IndeterminateDrawableBase(int segmentCount) {
    for (int i = 0; i < segmentCount; i++) {
      segments.add(new Segment());
    }
  }

  public abstract void start();

  public abstract void restartIfVisible();

  public abstract void setCallback(AnimationCallback callback);

  public abstract void updateDurations();

  public abstract void stop();

  public abstract void clearCallback();
}
