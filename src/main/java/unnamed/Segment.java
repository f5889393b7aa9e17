/*
 * Holds one coloured span, given as start and end fractions, in mutable public fields.
 */
package unnamed;

public final class Segment {
  public float startFraction;
  public float endFraction;
  public int color;
}
