/*
 * A plain state holder with defaults: alpha 255 is fully opaque, number starts at -1 rather than
 * the -2 unset mark, and the boxed fields start null.
 */
package unnamed;

import java.util.Locale;

/**
 * The values of a badge as set in code or restored (material's BadgeState.State): ints with -2 for "not set",
 * boxed values with null for "not set".
 */
public final class BadgeStateData {
    /**
     * badgeResId and the two content-description string ids start at 0, the null resource id.
     */
    public int badgeResId;
    public int alpha = 255;
    public String text;
    public int number = -1;
    public int maxBadgeNumber = -2;
    public int badgeGravity = -2;
    public int verticalOffsetOverride = -2;
    /**
     * Starts true rather than null, so the badge counts as visible until it is hidden.
     */
    public Boolean visible = Boolean.TRUE;
    public CharSequence contentDescription;
    public int contentDescriptionQuantityStrId;
    public int contentDescriptionExceedsMaxStrId;
    public Integer shapeAppearanceRes;
    public Integer shapeAppearanceOverlayRes;
    public Integer largeShapeAppearanceRes;
    public Integer largeShapeAppearanceOverlayRes;
    public Integer textColor;
    public Integer textAppearanceRes;
    public Integer backgroundColor;
    public Integer gravity;
    public Integer longTextHorizontalPadding;
    public Integer textVerticalPadding;
    public Integer horizontalOffset;
    public Integer verticalOffset;
    public Integer textHorizontalOffset;
    public Integer textVerticalOffset;
    public Integer horizontalPadding;
    public Integer paddingStart;
    public Integer paddingEnd;
    public Boolean fixedBadge;
    public Locale locale;
}
