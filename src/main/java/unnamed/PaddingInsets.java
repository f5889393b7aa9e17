/*
 * A mutable padding store; start and end follow the layout direction rather than left and right.
 */
package unnamed;

/** A view's padding, relative to the layout direction. */
public final class PaddingInsets {
    public int start;
    public int top;
    public int end;
    public int bottom;
}
