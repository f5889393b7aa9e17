/*
 * An abstract base holding indicator colours and a duration scale, with no behaviour of its own.
 */
package unnamed;

public abstract class ProgressSpec {
  public int[] indicatorColors;
  public float durationScale;
}
