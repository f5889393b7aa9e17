/*
 * Maps view state sets to Material corner sizes, in the way a color state list maps states to
 * colors. Entries are added in order, by addState or from the item children of an XML selector in
 * parseXml. findState returns the value of the first spec that matches the given states. Failing
 * that, it returns the first entry that matches an empty state set, and failing that,
 * defaultState.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.StateSet;

import com.dalbelix.app.x86_64.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class StateListSelector {
    /**
     * Set by the first entry added, then replaced by any later entry whose spec is empty; it stays
     * null until something is added.
     */
    public com.google.android.material.shape.CornerSize defaultState;
    /**
     * stateSpecs and stateValues are parallel arrays; only the first stateCount slots are valid.
     */
    public int[][] stateSpecs = new int[10][];
    public com.google.android.material.shape.CornerSize[] stateValues = new com.google.android.material.shape.CornerSize[10];
    public int stateCount;

    /**
     * The single wildcard entry also becomes defaultState, because stateCount is still 0 when it
     * is added.
     */
    public static StateListSelector createWithDefault(com.google.android.material.shape.CornerSize edgeOffset) {
        StateListSelector d = new StateListSelector();
        d.addState(StateSet.WILD_CARD, edgeOffset);
        return d;
    }

    public final com.google.android.material.shape.CornerSize findState(int[] iArr) {
        int i;
        int[][] iArr2 = this.stateSpecs;
        int i2 = this.stateCount;
        int i3 = -1;
        int i4 = 0;
        // A linear scan in which the first match wins, so entries added earlier take priority.
        while (true) {
            if (i4 >= i2) {
                i = -1;
                break;
            } else if (StateSet.stateSetMatches(iArr2[i4], iArr)) {
                i = i4;
                break;
            } else {
                i4++;
            }
        }
        // Fall back to the first wildcard entry when no spec matches
        if (i < 0) {
            // This second pass picks the first entry whose spec matches an empty state set.
            int[] wildCard = StateSet.WILD_CARD;
            int[][] iArr3 = this.stateSpecs;
            int i5 = 0;
            while (i5 < this.stateCount) {
                if (!StateSet.stateSetMatches(iArr3[i5], wildCard)) {
                    i5++;
                } else {
                    i3 = i5;
                    break;
                }
            }
            i = i3;
        }
        // Reached only when no entry matches even the empty set; defaultState may be null if
        // nothing was ever added.
        if (i < 0) {
            return this.defaultState;
        }
        return this.stateValues[i];
    }

    public final void addState(int[] iArr, com.google.android.material.shape.CornerSize edgeOffset) {
        if (this.stateCount == 0 || iArr.length == 0) {
            this.defaultState = edgeOffset;
        }
        int[][] iArr2 = this.stateSpecs;
        // When full, both arrays grow by 10: the 11th add, with stateCount at 10, makes the
        // capacity 20.
        if (this.stateCount >= iArr2.length) {
            int i = this.stateCount + 10;
            int[][] iArr3 = new int[i][];
            System.arraycopy(iArr2, 0, iArr3, 0, this.stateCount);
            this.stateSpecs = iArr3;
            com.google.android.material.shape.CornerSize[] edgeOffsetArr = new com.google.android.material.shape.CornerSize[i];
            System.arraycopy(this.stateValues, 0, edgeOffsetArr, 0, this.stateCount);
            this.stateValues = edgeOffsetArr;
        }
        this.stateSpecs[this.stateCount] = iArr;
        this.stateValues[this.stateCount] = edgeOffset;
        this.stateCount++;
    }

    public final void parseXml(Context context, XmlResourceParser xmlResourceParser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
        // Children sit one level below the parser's current depth. Deeper tags are skipped, and
        // the loop ends at END_DOCUMENT (1) or at an END_TAG (3) shallower than the children,
        // which is the selector's own closing tag.
        int depth = xmlResourceParser.getDepth() + 1;
        while (true) {
            int next = xmlResourceParser.next();
            if (next != 1) {
                int depth2 = xmlResourceParser.getDepth();
                if (depth2 >= depth || next != 3) {
                    // Only a START_TAG (2) named item at child depth or shallower is processed.
                    if (next != 2 || depth2 > depth || !xmlResourceParser.getName().equals("item")) {
                        continue;
                    } else {
                        Resources resources = context.getResources();
                        int[] iArr = AttrSet.cornerAttrs;
                        // With a theme, attribute values that refer to the theme can be resolved;
                        // without one, only the plain resource values are read.
                        TypedArray obtainAttributes = theme == null ? resources.obtainAttributes(attributeSet, iArr) : theme.obtainStyledAttributes(attributeSet, iArr, 0, 0);
                        // Reads index 5 of cornerAttrs as the corner size, falling back to an
                        // absolute 0 when it is absent.
                        com.google.android.material.shape.CornerSize edgeOffset = CornerSpec.fromTypedArray(obtainAttributes, 5, new com.google.android.material.shape.AbsoluteCornerSize(0.0f));
                        obtainAttributes.recycle();
                        int attributeCount = attributeSet.getAttributeCount();
                        int[] iArr2 = new int[attributeCount];
                        int i = 0;
                        // Collect state attributes, negated when false
                        for (int i2 = 0; i2 < attributeCount; i2++) {
                            int attributeNameResource = attributeSet.getAttributeNameResource(i2);
                            if (attributeNameResource != R.attr.cornerSize) {
                                int i3 = i + 1;
                                if (!attributeSet.getAttributeBooleanValue(i2, false)) {
                                    attributeNameResource = -attributeNameResource;
                                }
                                iArr2[i] = attributeNameResource;
                                i = i3;
                            }
                        }
                        // Only the first i slots hold states, so the array is trimmed before it is
                        // stored.
                        addState(StateSet.trimStateSet(iArr2, i), edgeOffset);
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }
}
