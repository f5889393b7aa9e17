/*
 * Turns the host screen's cutout description into a ScreenRegion, rotates it by quarter turns to
 * the guest's orientation, and checks whether the guest stream has the same aspect. createRegion
 * snapshots the size, the safe insets and copies of the bounding rects. rotate derives a new
 * region for each turn, and build compares shapes to produce the OrientationHelper. On API 28
 * only, updateForDisplay keeps lastRegion current from the window insets.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host screen's cutout geometry turned to the guest's orientation. {@code enabled} when the guest stream has the
 * screen's shape, so the guest covers the whole screen (cutout included) and the display needs no inset padding.
 */
public final class OrientationHelper {
    /** API 28 only (no Display.getCutout): the last region seen in the display window's insets. */
    public static volatile ScreenRegion lastRegion;

    public final ScreenRegion region;
    public final boolean enabled;

    public OrientationHelper(ScreenRegion region, boolean enabled) {
        this.region = region;
        this.enabled = enabled;
    }

    /**
     * An absent region with enabled false, returned whenever build has nothing valid to compare.
     */
    public static OrientationHelper emptyRegion() {
        return new OrientationHelper(null, false);
    }

    public static ScreenRegion createRegion(Point realSize, int rotation, Insets safe, List<Rect> bounds) {
        List<Rect> rects = new ArrayList<>();
        for (Rect rect : bounds) {
            // Each Rect is copied so later changes to the caller's rects cannot alter the region;
            // the list is then wrapped read-only.
            rects.add(new Rect(rect));
        }
        return new ScreenRegion(realSize.x, realSize.y, rotation,
                new int[] {safe.left, safe.top, safe.right, safe.bottom}, Collections.unmodifiableList(rects));
    }

    /** The region after {@code quarterTurns} more display rotations (each moves the top edge to the left). */
    public static ScreenRegion rotate(ScreenRegion region, int quarterTurns) {
        ScreenRegion result = region;
        // Masking with 3 keeps 0 to 3 turns, so 5 acts as 1 and -1 acts as 3.
        for (int i = 0; i < (quarterTurns & 3); i++) {
            int w = result.width;
            int[] in = result.insets;
            List<Rect> rects = new ArrayList<>();
            for (Rect r : result.bounds) {
                // For a region w pixels wide, a rect's top becomes its left and w minus its right
                // becomes its top. With w=1080, the rect (500,0,580,80) becomes (0,500,80,580).
                rects.add(new Rect(r.top, w - r.right, r.bottom, w - r.left));
            }
            // Width and height swap and rotation advances modulo 4. The insets shift to match:
            // left takes the old top, top the old right, right the old bottom, and bottom the old
            // left.
            result = new ScreenRegion(result.height, w, (result.rotation + 1) & 3,
                    new int[] {in[1], in[2], in[3], in[0]}, Collections.unmodifiableList(rects));
        }
        return result;
    }

    /** The guest of {@code guestWidth} x {@code guestHeight} against the region of its orientation. */
    public static OrientationHelper build(ScreenRegion region, int guestWidth, int guestHeight) {
        // A missing region or any non-positive size gives the empty result, which also keeps the
        // division below away from zero.
        if (region == null || region.width <= 0 || region.height <= 0 || guestWidth <= 0 || guestHeight <= 0) {
            return emptyRegion();
        }
        // Same shape within a pixel of the guest's size (the guest size is the screen's scaled and made even).
        double scale = (double) guestWidth / region.width;
        // The tolerance is 2 pixels. A 1080x2400 region with a 540x1200 guest gives scale 0.5 and
        // an expected height of 1200, so it matches; a guest height of 1196 would not.
        boolean sameShape = Math.abs(region.height * scale - guestHeight) <= 2.0;
        return new OrientationHelper(region, sameShape);
    }

    /** The region and whether the guest covers it, for the runtime log. */
    public String describe() {
        if (region == null) {
            return "no cutout region";
        }
        // Insets print in left, top, right, bottom order, and the covered suffix appears only when
        // enabled.
        return region.width + "x" + region.height + " rotation " + region.rotation + " insets "
                + java.util.Arrays.toString(region.insets) + " cutouts " + region.bounds.size() + (enabled ? " covered" : "");
    }

    /** Keeps the cutout region of the display window's insets where the display cannot tell it (API 28). */
    public static void updateForDisplay(Display display, WindowInsetsCompat insets) {
        // On every other API level this returns at once and leaves lastRegion unchanged.
        if (Build.VERSION.SDK_INT != 28 || display == null || insets == null) {
            return;
        }
        Point size = new Point();
        display.getRealSize(size);
        DisplayCutoutCompat cutout = insets.getDisplayCutout();
        // Even with no cutout, a region is recorded with zero insets and no rects, so lastRegion
        // still reflects the current size and rotation.
        if (cutout == null) {
            lastRegion = createRegion(size, display.getRotation(), Insets.NONE, Collections.emptyList());
        } else {
            lastRegion = createRegion(size, display.getRotation(),
                    Insets.of(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()),
                    cutout.getBoundingRects());
        }
    }
}
