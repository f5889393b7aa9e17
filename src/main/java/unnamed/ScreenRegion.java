/*
 * Holds one snapshot of the host screen for a single rotation. Every field is set once in the
 * constructor, and the insets array and rect list are stored as the caller passed them.
 */
package unnamed;

import android.graphics.Rect;

import java.util.List;

/** The host screen in one rotation: its size, the rotation, the cutout's safe insets (l, t, r, b) and its rects. */
public final class ScreenRegion {
    public final int width;
    public final int height;
    public final int rotation;
    public final int[] insets;
    public final List<Rect> bounds;

    public ScreenRegion(int width, int height, int rotation, int[] insets, List<Rect> bounds) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.insets = insets;
        this.bounds = bounds;
    }
}
