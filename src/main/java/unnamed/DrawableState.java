/*
 * Plain mutable holder of two fractions, a rotation in degrees and an offset.
 */
package unnamed;

public final class DrawableState {
    public float startFraction;
    public float endFraction;
    public float rotationDegrees;
    public int offset;
}
