/*
 * Measures and lays out the item views of a bottom navigation menu in one horizontal row.
 * onMeasure chooses a width for each visible child from the offered width and four dimension
 * resources, and reports the sum of those widths as the view's own width. onLayout then places the
 * children edge to edge in index order at their measured widths, mirrored for right-to-left
 * layout. GONE children get no width and no position.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dalbelix.app.x86_64.R;

import java.util.ArrayList;

public final class BottomNavigationMenuView extends MenuViewBase {

    /**
     * Pixel bounds for the selected item in shifting mode, read once in the constructor.
     * activeMaxItemWidth also caps every item's share in the equal-width path.
     */
    public final int activeMaxItemWidth;
    public final int activeMinItemWidth;

    /**
     * Holds one width per child index from the last label-row measure, with 0 stored for GONE
     * children. It is cleared at the start of every measure and stays empty when the icon gravity
     * is non-zero.
     */
    public final ArrayList childWidths;
    /**
     * Read only in onMeasure, so a change takes effect on the next measure pass.
     */
    public boolean itemHorizontalTranslationEnabled;
    public final int maxItemWidth;
    public final int minItemWidth;

    public BottomNavigationMenuView(Context context) {
        super(context);
        this.childWidths = new ArrayList();
        // Wrap-content, centered params let the row be only as wide as its items and sit centered
        // in a FrameLayout parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        setLayoutParams(layoutParams);
        Resources resources = getResources();
        this.maxItemWidth = resources.getDimensionPixelSize(R.dimen.design_bottom_navigation_item_max_width);
        this.minItemWidth = resources.getDimensionPixelSize(R.dimen.design_bottom_navigation_item_min_width);
        this.activeMaxItemWidth = resources.getDimensionPixelSize(R.dimen.design_bottom_navigation_active_item_max_width);
        this.activeMinItemWidth = resources.getDimensionPixelSize(R.dimen.design_bottom_navigation_active_item_min_width);
    }

    @Override // android.view.View
    public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
        int childCount = getChildCount();
        // Only the box's width and height matter, because children are placed from offset 0 and
        // each spans the full height.
        int i6 = i3 - i;
        int i7 = i4 - i2;
        int i8 = 0;
        for (int i9 = 0; i9 < childCount; i9++) {
            View childAt = getChildAt(i9);
            if (childAt.getVisibility() != View.GONE) {
                // Right-to-left counts the running offset from the right edge. For example, two
                // 90-pixel items in a 360-pixel row land at 270–360 and 180–270.
                if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    int i10 = i6 - i8;
                    childAt.layout(i10 - childAt.getMeasuredWidth(), 0, i10, i7);
                } else {
                    childAt.layout(i8, 0, childAt.getMeasuredWidth() + i8, i7);
                }
                i8 += childAt.getMeasuredWidth();
            }
        }
    }

    @Override // android.view.View
    public final void onMeasure(int i, int i2) {
        int maxHeight;
        View childAt;
        int totalWidth;
        int itemWidth;
        int widthSize = View.MeasureSpec.getSize(i);
        int currentVisibleContentItemCount = getCurrentVisibleContentItemCount();
        int childCount = getChildCount();
        int heightSize = View.MeasureSpec.getSize(i2);
        int i4 = this.activeMaxItemWidth;
        // Integer.MIN_VALUE is the AT_MOST mode, so each child picks its own height up to the
        // parent's.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(heightSize, Integer.MIN_VALUE);
        int itemIconGravity = getItemIconGravity();
        int i5 = widthSize;
        ArrayList arrayList = this.childWidths;
        arrayList.clear();
        if (itemIconGravity == 0) {
            boolean showLabels = MenuViewBase.shouldShowLabels(getLabelVisibilityMode(), currentVisibleContentItemCount);
            if (showLabels && this.itemHorizontalTranslationEnabled) {
                View selectedChild = getChildAt(getSelectedItemPosition());
                int visibility = selectedChild.getVisibility();
                int i6 = this.activeMinItemWidth;
                if (visibility != View.GONE) {
                    // The selected child is first measured against activeMaxItemWidth to learn its
                    // preferred width, which is then raised to at least activeMinItemWidth.
                    selectedChild.measure(View.MeasureSpec.makeMeasureSpec(i4, Integer.MIN_VALUE), heightSpec);
                    i6 = Math.max(i6, selectedChild.getMeasuredWidth());
                }
                int i7 = currentVisibleContentItemCount - (selectedChild.getVisibility() != View.GONE ? 1 : 0);
                // The selected width is capped so each other visible item can still get
                // minItemWidth. Example: 360 pixels, 4 visible items, minItemWidth 56 and a
                // selected child wanting 120 give min(192, 120) = 120. That leaves 240, so each of
                // the other 3 gets min(80, maxItemWidth).
                int activeWidth = Math.min(i5 - (this.minItemWidth * i7), Math.min(i6, i4));
                int i8 = i5 - activeWidth;
                int i9 = i7 == 0 ? 1 : i7;
                int inactiveWidth = Math.min(i8 / i9, this.maxItemWidth);
                // Pixels lost to integer division go one at a time to the first visible children
                // in index order, selected or not.
                int i10 = i8 - (i7 * inactiveWidth);
                int i11 = 0;
                while (i11 < childCount) {
                    if (getChildAt(i11).getVisibility() != View.GONE) {
                        itemWidth = i11 == getSelectedItemPosition() ? activeWidth : inactiveWidth;
                        if (i10 > 0) {
                            i10--;
                            itemWidth++;
                        }
                    } else {
                        itemWidth = 0;
                    }
                    arrayList.add(Integer.valueOf(itemWidth));
                    i11++;
                }
                totalWidth = 0;
                maxHeight = 0;
                for (i = 0; i < childCount; i++) {
                    childAt = getChildAt(i);
                    if (childAt.getVisibility() != View.GONE) {
                        // A second pass measures each visible child at exactly its computed width
                        // and adds up the results.
                        childAt.measure(View.MeasureSpec.makeMeasureSpec(((Integer) arrayList.get(i)).intValue(), View.MeasureSpec.EXACTLY), heightSpec);
                        childAt.getLayoutParams().width = childAt.getMeasuredWidth();
                        totalWidth = childAt.getMeasuredWidth() + totalWidth;
                        maxHeight = Math.max(maxHeight, childAt.getMeasuredHeight());
                    }
                }
            } else {
                // Every visible item gets the same share, capped at activeMaxItemWidth, and a
                // count of 0 is treated as 1. With 362 pixels and 4 items the share is 90, and the
                // first two visible children get 91.
                int i12 = currentVisibleContentItemCount == 0 ? 1 : currentVisibleContentItemCount;
                int baseWidth = Math.min(i5 / i12, i4);
                int i13 = i5 - (currentVisibleContentItemCount * baseWidth);
                for (int i14 = 0; i14 < childCount; i14++) {
                    if (getChildAt(i14).getVisibility() != View.GONE) {
                        if (i13 > 0) {
                            i13--;
                            itemWidth = baseWidth + 1;
                        } else {
                            itemWidth = baseWidth;
                        }
                    } else {
                        itemWidth = 0;
                    }
                    arrayList.add(Integer.valueOf(itemWidth));
                }
                totalWidth = 0;
                maxHeight = 0;
                for (i = 0; i < childCount; i++) {
                    childAt = getChildAt(i);
                    if (childAt.getVisibility() != View.GONE) {
                        childAt.measure(View.MeasureSpec.makeMeasureSpec(((Integer) arrayList.get(i)).intValue(), View.MeasureSpec.EXACTLY), heightSpec);
                        childAt.getLayoutParams().width = childAt.getMeasuredWidth();
                        totalWidth = childAt.getMeasuredWidth() + totalWidth;
                        maxHeight = Math.max(maxHeight, childAt.getMeasuredHeight());
                    }
                }
            }
        } else {
            // Each item is measured up to an equal share, then widened to a floor that grows with
            // the item count but stays at most 90% of the share. With 4 items and 400 pixels,
            // maxWidth is 100 and minWidth is round(0.7 * 400 / 4) = 70, so a child measuring 60
            // is remeasured at exactly 70.
            int i15 = currentVisibleContentItemCount == 0 ? 1 : currentVisibleContentItemCount;
            int minWidth = Math.round(Math.min((i15 + 3) / 10.0f, 0.9f) * i5 / i15);
            int maxWidth = Math.round((float) i5 / i15);
            totalWidth = 0;
            maxHeight = 0;
            for (int i16 = 0; i16 < childCount; i16++) {
                View child = getChildAt(i16);
                if (child.getVisibility() != View.GONE) {
                    child.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, Integer.MIN_VALUE), heightSpec);
                    if (child.getMeasuredWidth() < minWidth) {
                        child.measure(View.MeasureSpec.makeMeasureSpec(minWidth, View.MeasureSpec.EXACTLY), heightSpec);
                    }
                    totalWidth += child.getMeasuredWidth();
                    maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
                }
            }
        }
        // The width is the sum of the children's widths, so the row can be narrower than the width
        // it was offered.
        setMeasuredDimension(totalWidth, Math.max(maxHeight, getSuggestedMinimumHeight()));
    }

    public void setItemHorizontalTranslationEnabled(boolean z) {
        this.itemHorizontalTranslationEnabled = z;
    }
}
