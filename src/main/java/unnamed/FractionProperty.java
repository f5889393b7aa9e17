/*
 * Animates a linear indeterminate drawable through one fraction from 0 to 1 that covers an 1800 ms
 * cycle. set turns the fraction into a play time. For each line's head and tail, that time is
 * mapped into its own delayed window, passed through the matching interpolator and clamped into
 * the segment's start and end fractions. The drawable is then redrawn.
 */
package unnamed;

import android.util.Property;

public final class FractionProperty extends Property<LinearIndeterminateDrawable, Float> {
  // Per segment: line 1 head, line 1 tail, line 2 head, line 2 tail (ms within the 1800 ms cycle).
  private static final int[] DURATIONS = {533, 567, 850, 750};
  private static final int[] DELAYS = {1267, 1000, 333, 0};

  public final byte kind;

  public FractionProperty(Class<Float> type, String name, byte kind) {
    super(type, name);
    this.kind = kind;
  }

  @Override
  public Float get(LinearIndeterminateDrawable object) {
    return object.currentFraction;
  }

  @Override
  public void set(LinearIndeterminateDrawable object, Float value) {
    object.currentFraction = value;
    // The fraction becomes whole milliseconds; for example, 0.5 gives 900.
    int playtime = (int) (value * 1800.0F);
    for (int i = 0; i < object.segments.size(); i++) {
      Segment segment = object.segments.get(i);
      // Segment i reads entries 2i and 2i+1, so at most two segments fit the four-entry tables. A
      // third segment would index past them and throw.
      int tail = i * 2 + 1;
      int head = i * 2;
      segment.startFraction = clamp(object.interpolators[tail].getInterpolation(
          fractionInRange(playtime, DELAYS[tail], DURATIONS[tail])));
      segment.endFraction = clamp(object.interpolators[head].getInterpolation(
          fractionInRange(playtime, DELAYS[head], DURATIONS[head])));
    }
    // invalidateSelf makes the drawable redraw with the new fractions.
    object.drawable.invalidateSelf();
  }

  private static float fractionInRange(int playtime, int start, int duration) {
    return (float) (playtime - start) / duration;
  }

  private static float clamp(float value) {
    return Math.max(0.0F, Math.min(1.0F, value));
  }
}
