/*
 * Fixed attribute-id arrays for obtainStyledAttributes. A reader takes index i of the TypedArray
 * as attribute i of the array, so reordering or removing an entry changes the meaning of every
 * later index for all readers of that array.
 */
package unnamed;

import com.dalbelix.app.x86_64.R;

/**
 * Attribute arrays of the library copies, in the index order their readers use (framework attributes first, then
 * the app's attributes by name, as the library's own styleables). An entry 0 stands for an attribute this build's
 * libraries do not define; it never matches.
 */
public final class AttrSet {
    private AttrSet() {
    }

    /** Text appearance line height: 2 android:lineHeight, 4 lineHeight. */
    public static final int[] LINE_HEIGHT_ATTRS = {
            android.R.attr.letterSpacing, android.R.attr.fontVariationSettings, android.R.attr.lineHeight,
            R.attr.fontVariationSettings, R.attr.lineHeight};

    /** The same text appearance attributes, read for the text size of a line (AppResources). */
    public static final int[] textAppearance = LINE_HEIGHT_ATTRS;

    /** One item of a state list of shapes: 0 shapeAppearance, 1 shapeAppearanceOverlay. */
    public static final int[] STATE_ATTRS = {R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay};

    /** Shape appearance corners: families 0-4, sizes 5-9. */
    public static final int[] cornerAttrs = {
            R.attr.cornerFamily, R.attr.cornerFamilyBottomLeft, R.attr.cornerFamilyBottomRight, R.attr.cornerFamilyTopLeft,
            R.attr.cornerFamilyTopRight, R.attr.cornerSize, R.attr.cornerSizeBottomLeft, R.attr.cornerSizeBottomRight,
            R.attr.cornerSizeTopLeft, R.attr.cornerSizeTopRight};

    /** MaterialAutoCompleteTextView. */
    public static final int[] styleable = {
            android.R.attr.inputType, android.R.attr.popupElevation, R.attr.dropDownBackgroundTint, R.attr.simpleItemLayout,
            R.attr.simpleItemSelectedColor, R.attr.simpleItemSelectedRippleColor, R.attr.simpleItems};

    /** Badge; entry 2 (a fixed-edge mode) is not defined by this material version. */
    public static final int[] BADGE_ATTRS = {
            R.attr.autoAdjustToWithinGrandparentBounds, R.attr.backgroundColor, 0, R.attr.badgeGravity,
            R.attr.badgeHeight, R.attr.badgeRadius, R.attr.badgeShapeAppearance, R.attr.badgeShapeAppearanceOverlay,
            R.attr.badgeText, R.attr.badgeTextAppearance, R.attr.badgeTextColor, R.attr.badgeVerticalPadding,
            R.attr.badgeWidePadding, R.attr.badgeWidth, R.attr.badgeWithTextHeight, R.attr.badgeWithTextRadius,
            R.attr.badgeWithTextShapeAppearance, R.attr.badgeWithTextShapeAppearanceOverlay, R.attr.badgeWithTextWidth,
            R.attr.horizontalOffset, R.attr.horizontalOffsetWithText, R.attr.largeFontVerticalOffsetAdjustment,
            R.attr.maxCharacterCount, R.attr.maxNumber, R.attr.number, R.attr.offsetAlignmentMode, R.attr.verticalOffset,
            R.attr.verticalOffsetWithText};
}
