/*
 * Reads the item children of a state-list-style XML element, pairing each item's state set with an
 * optional widthChange value given as a dimension or a fraction. Each parsed item is appended to
 * the parallel arrays stateSpecs and entries, which grow in steps of ten, and stateCount counts
 * the items. The first item, and any later item without state attributes, replaces defaultEntry.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;

import com.dalbelix.app.x86_64.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class StateListParser {
    /**
     * Index-parallel to entries: slot i holds the state set for entries[i], and only the first
     * stateCount slots are filled.
     */
    public int[][] stateSpecs = new int[10][];
    public int stateCount;
    public BehaviorHolder[] entries = new BehaviorHolder[10];
    public BehaviorHolder defaultEntry;

    /** The attributes of one item: 0 widthChange. */
    static final class ItemAttrs {
        /**
         * This is the only attribute requested, so index 0 of the resulting TypedArray is
         * widthChange.
         */
        final int[] attrIds = {R.attr.widthChange};
    }

    static final ItemAttrs STATE_ATTRS = new ItemAttrs();

    public final void parseItems(Context context, XmlResourceParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        // Items must sit one level below the element the parser is on when this is called; reading
        // ends at that element's end tag or at the end of the document.
        final int minDepth = parser.getDepth() + 1;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
            int depth = parser.getDepth();
            if (depth < minDepth && eventType == XmlPullParser.END_TAG) {
                return;
            }
            // depth <= minDepth skips item tags nested deeper, and tags with other names are
            // ignored. With a theme, attributes are resolved through it; without one, plain
            // resource attributes are read.
            if (eventType == XmlPullParser.START_TAG && depth <= minDepth && parser.getName().equals("item")) {
                // 解析item标签和属性
                TypedArray arr = theme == null ? context.getResources().obtainAttributes(attrs, STATE_ATTRS.attrIds) : theme.obtainStyledAttributes(attrs, STATE_ATTRS.attrIds, 0, 0);

                // Stays null when widthChange is absent or is neither a dimension nor a fraction.
                ValueEntry value = null;

                TypedValue tv = arr.peekValue(0);
                if (tv != null) {
                    if (tv.type == TypedValue.TYPE_DIMENSION) {
                        // A dimension becomes whole pixels tagged 2, and a fraction is read with
                        // base 1 and tagged 1, so 50% gives 0.5.
                        int size = TypedValue.complexToDimensionPixelSize(tv.data, arr.getResources().getDisplayMetrics());
                        value = new ValueEntry(2, size);
                    } else if (tv.type == TypedValue.TYPE_FRACTION) {
                        float fraction = tv.getFraction(1f, 1f);
                        value = new ValueEntry(1, fraction);
                    }
                }
                // Recycled once its value has been copied out; arr must not be used after this.
                arr.recycle();

                // 解析状态列表
                int j = 0;
                final int numAttrs = attrs.getAttributeCount();
                int[] states = new int[numAttrs];
                // Every attribute other than widthChange counts as a state: true keeps the
                // resource id and false stores it negated. Only the first j slots are filled, and
                // trimStateSet cuts the array to that length.
                for (int i = 0; i < numAttrs; i++) {
                    final int stateResId = attrs.getAttributeNameResource(i);
                    if (stateResId != R.attr.widthChange) {
                        states[j++] = attrs.getAttributeBooleanValue(i, false) ? stateResId : -stateResId;
                    }
                }
                states = StateSet.trimStateSet(states, j);

                // 存储状态和对应的值
                BehaviorHolder entry = new BehaviorHolder();
                entry.value = value;
                // The first item becomes the default even when it has states, and any later item
                // with an empty state set replaces it, so the last such item wins.
                if (stateCount == 0 || states.length == 0) {
                    // 默认值
                    defaultEntry = entry;
                }
                // Example: when an eleventh item arrives with stateCount 10, both arrays grow to
                // 20 and the ten existing slots are copied over.
                if (stateCount >= stateSpecs.length) {
                    final int N = stateCount + 10;
                    int[][] ns = new int[N][];
                    System.arraycopy(stateSpecs, 0, ns, 0, stateCount);
                    stateSpecs = ns;
                    BehaviorHolder[] nd = new BehaviorHolder[N];
                    System.arraycopy(entries, 0, nd, 0, stateCount);
                    entries = nd;
                }
                stateSpecs[stateCount] = states;
                entries[stateCount] = entry;
                stateCount++;
            }
        }
    }
}
