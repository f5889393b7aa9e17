/*
 * Mutable holder of an offsets array, cycled one per repeat by ProgressAnimatorListener, and a
 * duration scale.
 */
package unnamed;

public final class ProgressConfig {
    public int[] offsets;
    public float durationScale;
}
