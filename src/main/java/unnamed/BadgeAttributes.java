/*
 * Resolves a badge's full display state by merging a caller-supplied saved state with styled
 * attributes and resource defaults. When the saved state names a badge XML resource, the
 * constructor parses it for a root <badge> tag and uses that tag's attributes and style; otherwise
 * it falls back to a default badge style. Each field of the new state takes the saved value when
 * one is set, then the styled attribute, then a dimension, string or style resource. The resolved
 * copy is kept in state, while sourceState keeps the caller's object.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import com.dalbelix.app.x86_64.R;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BadgeAttributes {
    /**
     * Read from the styled attributes: badgeWidth and badgeHeight hold -1 when their attributes
     * are absent, while the four size fields fall back to the badge dimension resources.
     */
    public final float badgeWidth;
    public final float badgeHeight;
    public final float badgeSize;
    public final float badgeWithTextSize;
    public final float smallBadgeSize;
    public final float largeBadgeSize;
    /**
     * Read from a different attribute than state.maxBadgeNumber and defaulting to 1; the
     * constructor does not tie the two values together.
     */
    public final int maxBadgeNumber;
    public final BadgeStateData state;
    public final BadgeStateData sourceState;
    /**
     * Read from its own attribute with a default of 0, separate from state.badgeGravity, and the
     * only field here that can be reassigned after construction.
     */
    public int badgeGravity;
    /**
     * Taken straight from dimension resources, not from the styled attributes, so neither a badge
     * style nor the XML resource changes them.
     */
    public final int horizontalOffset;
    public final int textHorizontalOffset;

    /**
     * savedState must be non-null because its badgeResId is read at once; its fields are only read
     * here. Throws Resources.NotFoundException when the badge resource cannot be parsed or its
     * first element is not <badge>.
     */
    public BadgeAttributes(Context context, BadgeStateData savedState) {
        this.state = new BadgeStateData();
        this.sourceState = savedState;
        // -2 marks a value that has not been set
        state.alpha      = 255;
        // These unset markers are all replaced further down when sourceState is merged in.
        state.maxBadgeNumber = -2;
        state.badgeGravity   = -2;
        state.verticalOffsetOverride = -2;
        state.visible    = true;
        final BadgeStateData finalSavedState = savedState;
        int styleAttrDefault = 0, badgeResId = finalSavedState.badgeResId;
        AttributeSet attributeSet = null;
        if (badgeResId != 0) {
            try {
                final XmlPullParser xmlPullParser = context.getResources().getXml(badgeResId);
                int type;
                // Skip ahead to the first start tag or the end of the document
                do {
                    type = xmlPullParser.next();
                } while (type != 2 && type != 1);
                // Type 2 is XmlPullParser.START_TAG and 1 is END_DOCUMENT, so stopping on anything
                // but 2 means the document had no element.
                if (type != 2) {
                    throw new XmlPullParserException("No start tag found");
                }
                if (TextUtils.equals(xmlPullParser.getName(), "badge")) {
                    attributeSet = Xml.asAttributeSet(xmlPullParser);
                    // A style attribute on the <badge> tag takes priority over the default badge
                    // style chosen below.
                    styleAttrDefault = attributeSet.getStyleAttribute();
                } else {
                    final StringBuilder sb = new StringBuilder("Must have a <");
                    sb.append("badge");
                    sb.append("> start tag");
                    throw new XmlPullParserException(sb.toString());
                }
            } catch (final XmlPullParserException | IOException ex) {
                // Parse and I/O errors are rethrown as a resource error naming the ID in hex, with
                // the original exception kept as the cause.
                final Resources.NotFoundException notFoundException = new Resources.NotFoundException("Can't load badge resource ID #0x" + Integer.toHexString(badgeResId));
                notFoundException.initCause(ex);
                throw notFoundException;
            }
        }
        int n4 = styleAttrDefault;
        // 0 means there was no XML or the tag named no style, so the default Material badge style
        // is used.
        if (styleAttrDefault == 0) {
            n4 = R.style.Widget_MaterialComponents_Badge;
        }
        // attributeSet stays null when badgeResId is 0, so only the theme's badgeStyle attribute
        // and the default style supply values; the numeric indices below select entries of the
        // returned array.
        final TypedArray obtainStyledAttributes = AppInstaller.obtainStyledAttributes(context, attributeSet, AttrSet.BADGE_ATTRS, R.attr.badgeStyle, n4);
        final Resources resources = context.getResources();
        this.badgeWidth  = obtainStyledAttributes.getDimensionPixelSize(5,  -1);
        horizontalOffset = context.getResources().getDimensionPixelSize(R.dimen.mtrl_badge_horizontal_edge_offset);
        textHorizontalOffset = context.getResources().getDimensionPixelSize(R.dimen.mtrl_badge_text_horizontal_edge_offset);
        badgeHeight      = obtainStyledAttributes.getDimensionPixelSize(15, -1);
        badgeSize        = obtainStyledAttributes.getDimension(13, resources.getDimension(R.dimen.m3_badge_size));
        badgeWithTextSize = obtainStyledAttributes.getDimension(18, resources.getDimension(R.dimen.m3_badge_with_text_size));
        smallBadgeSize   = obtainStyledAttributes.getDimension(4,  resources.getDimension(R.dimen.m3_badge_size));
        largeBadgeSize   = obtainStyledAttributes.getDimension(14, resources.getDimension(R.dimen.m3_badge_with_text_size));
        maxBadgeNumber   = obtainStyledAttributes.getInt(25, 1);
        badgeGravity     = obtainStyledAttributes.getInt(2, 0);
        final BadgeStateData s = this.state;
        final BadgeStateData original = this.sourceState;
        // 0xFFFFFFFE is -2, the unset marker; an unset alpha becomes fully opaque 255.
        s.alpha = (original.alpha == 0xFFFFFFFE) ? 255 : original.alpha;
        // An unset max number takes attribute 24 when the style defines it and otherwise becomes
        // -1 (0xFFFFFFFF); a saved value such as 99 is kept as is.
        s.maxBadgeNumber = (original.maxBadgeNumber == 0xFFFFFFFE)
                ? (obtainStyledAttributes.hasValue(24) ? obtainStyledAttributes.getInt(24, 0) : 0xFFFFFFFF)
                : original.maxBadgeNumber;
        // Text stays unset when neither the saved state nor the style provides it.
        if (this.sourceState.text != null) {
            state.text = this.sourceState.text;
        } else if (obtainStyledAttributes.hasValue(8)) {
            state.text = obtainStyledAttributes.getString(8);
        }
        state.number = this.sourceState.number;
        // For the string resource IDs, 0 means unset and selects the default content description
        // resource.
        s.contentDescription = ((this.sourceState.contentDescription == null)
                ? context.getString(R.string.mtrl_badge_numberless_content_description)
                : this.sourceState.contentDescription);
        s.contentDescriptionQuantityStrId = ((this.sourceState.contentDescriptionQuantityStrId == 0)
                ? R.plurals.mtrl_badge_content_description
                : this.sourceState.contentDescriptionQuantityStrId);
        s.contentDescriptionExceedsMaxStrId = ((this.sourceState.contentDescriptionExceedsMaxStrId == 0)
                ? R.string.mtrl_exceed_max_badge_number_content_description
                : this.sourceState.contentDescriptionExceedsMaxStrId);
        // A null saved visibility counts as visible, so only an explicit false hides the badge.
        s.visible            = (this.sourceState.visible  == null || this.sourceState.visible);
        // When unset in the saved state, gravity and the vertical offset override come from the
        // style and stay -2 if the style lacks them too.
        s.badgeGravity       = (this.sourceState.badgeGravity == 0xFFFFFFFE ? obtainStyledAttributes.getInt(22, 0xFFFFFFFE) : this.sourceState.badgeGravity);
        s.verticalOffsetOverride = (this.sourceState.verticalOffsetOverride == 0xFFFFFFFE ? obtainStyledAttributes.getInt(23, 0xFFFFFFFE) : this.sourceState.verticalOffsetOverride);
        // Shape appearances default to the full-corner style and overlays to 0 when neither the
        // saved state nor the style gives one.
        s.shapeAppearanceRes = ((this.sourceState.shapeAppearanceRes == null) ?
                obtainStyledAttributes.getResourceId(6, R.style.ShapeAppearance_M3_Sys_Shape_Corner_Full) : this.sourceState.shapeAppearanceRes);
        s.shapeAppearanceOverlayRes = ((this.sourceState.shapeAppearanceOverlayRes == null) ? obtainStyledAttributes.getResourceId(7, 0) : this.sourceState.shapeAppearanceOverlayRes);
        s.largeShapeAppearanceRes = ((this.sourceState.largeShapeAppearanceRes == null) ?
                obtainStyledAttributes.getResourceId(16, R.style.ShapeAppearance_M3_Sys_Shape_Corner_Full) : this.sourceState.largeShapeAppearanceRes);
        s.largeShapeAppearanceOverlayRes = ((this.sourceState.largeShapeAppearanceOverlayRes == null) ? obtainStyledAttributes.getResourceId(17, 0) : this.sourceState.largeShapeAppearanceOverlayRes);
        s.textColor = ((this.sourceState.textColor == null)
                ? AppResources.getColorStateListFromAttr(context, obtainStyledAttributes, 1).getDefaultColor()
                : this.sourceState.textColor);
        // Resolved before the background color because the last background fallback is derived
        // from this text appearance.
        s.textAppearanceRes = ((this.sourceState.textAppearanceRes == null) ? obtainStyledAttributes.getResourceId(9, R.style.TextAppearance_MaterialComponents_Badge) : this.sourceState.textAppearanceRes);
        // Background precedence: saved value, then the styled color list's default color, then the
        // background of a BadgeColorPalette built for the resolved text appearance.
        if (this.sourceState.backgroundColor != null) {
            s.backgroundColor = this.sourceState.backgroundColor;
        } else if (obtainStyledAttributes.hasValue(10)) {
            s.backgroundColor = AppResources.getColorStateListFromAttr(context, obtainStyledAttributes, 10).getDefaultColor();
        } else {
            s.backgroundColor = new BadgeColorPalette(context, s.textAppearanceRes).backgroundColor.getDefaultColor();
        }
        s.gravity = ((this.sourceState.gravity == null) ? obtainStyledAttributes.getInt(3, 8388661) : this.sourceState.gravity);
        s.longTextHorizontalPadding = this.sourceState.longTextHorizontalPadding != null ? this.sourceState.longTextHorizontalPadding : obtainStyledAttributes.getDimensionPixelSize(12, resources.getDimensionPixelSize(R.dimen.mtrl_badge_long_text_horizontal_padding));
        s.textVerticalPadding = ((this.sourceState.textVerticalPadding == null) ? obtainStyledAttributes.getDimensionPixelSize(11, resources.getDimensionPixelSize(R.dimen.m3_badge_with_text_vertical_padding)) : this.sourceState.textVerticalPadding);
        // Horizontal and vertical offsets must be resolved before the text offsets, which fall
        // back to them: if the style sets attribute 19 to 4 px and nothing sets attribute 20,
        // textHorizontalOffset also becomes 4.
        s.horizontalOffset = ((this.sourceState.horizontalOffset == null) ? obtainStyledAttributes.getDimensionPixelOffset(19, 0) : this.sourceState.horizontalOffset);
        s.verticalOffset = ((this.sourceState.verticalOffset == null) ? obtainStyledAttributes.getDimensionPixelOffset(26, 0) : this.sourceState.verticalOffset);
        s.textHorizontalOffset  = ((this.sourceState.textHorizontalOffset == null) ? obtainStyledAttributes.getDimensionPixelOffset(20, s.horizontalOffset) : this.sourceState.textHorizontalOffset);
        s.textVerticalOffset  = ((this.sourceState.textVerticalOffset == null) ? obtainStyledAttributes.getDimensionPixelOffset(27, s.verticalOffset) : this.sourceState.textVerticalOffset);
        s.horizontalPadding  = ((this.sourceState.horizontalPadding == null) ? obtainStyledAttributes.getDimensionPixelOffset(21, 0) : this.sourceState.horizontalPadding);
        // Start and end padding are never read from the style; they are the saved values or 0.
        s.paddingStart  = (this.sourceState.paddingStart == null ? 0 : this.sourceState.paddingStart);
        s.paddingEnd  = (this.sourceState.paddingEnd == null ? 0 : this.sourceState.paddingEnd);
        s.fixedBadge = ((this.sourceState.fixedBadge == null) ? obtainStyledAttributes.getBoolean(0, false) : this.sourceState.fixedBadge);
        // Recycled only after the last styled read; the locale step that follows does not use the
        // array.
        obtainStyledAttributes.recycle();
        // Without a saved locale the default formatting locale is used, which can differ from the
        // display locale.
        if (this.sourceState.locale == null) {
            s.locale = Locale.getDefault(Locale.Category.FORMAT);
        } else {
            s.locale = this.sourceState.locale;
        }
    }
}
