/*
 * Shows the spinner's item list as a modal, focusable dropdown anchored to the spinner and sized
 * and offset from the spinner's own geometry. Opening runs recomputeLayout first for the width and
 * horizontal offset, then show(), then sets up single-choice selection on the list for the
 * spinner's current position. On the first opening only, it registers a global layout listener on
 * the spinner and a dismiss listener that receives that same layout listener. recomputeLayout
 * writes the popup background's padding into the spinner's tempRect, so that rectangle is shared
 * scratch state between the two objects.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dalbelix.app.x86_64.R;

/**
 * Dropdown popup shown by a {@link DropdownSpinner}.
 */
public final class SpinnerDropdownPopup extends DropdownPopup implements PopupPresenter {
	public final Rect tempRect = new Rect();
	public final DropdownSpinner anchorSpinner;
	public DropDownAdapter adapter;
	public CharSequence promptText;
	/**
	 * Set through setDropDownWidth and added into horizontalOffset by recomputeLayout; the popup
	 * width itself comes from the spinner's dropDownWidthMode instead.
	 */
	public int dropDownWidth;

	public SpinnerDropdownPopup(DropdownSpinner anchorSpinner, Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.spinnerStyle, 0);
		this.anchorSpinner = anchorSpinner;
		// Anchoring to the spinner makes it the reference view for the popup position, so
		// horizontalOffset is relative to the spinner's left edge.
		anchorView = anchorSpinner;
		modal = true;
		popupWindow.setFocusable(true);
		itemClickListener = new ItemSelectedListener(this, (byte) 0);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any adapter that is not a DropDownAdapter throws ClassCastException here, after the
		// superclass has already accepted it.
		this.adapter = (DropDownAdapter) adapter;
	}

	@Override
	public void setPromptText(CharSequence prompt) {
		this.promptText = prompt;
	}

	@Override
	public CharSequence getPromptText() {
		return promptText;
	}

	@Override
	public void showPopup(int textDirection, int textAlignment) {
		final PopupWindow popupWindow = this.popupWindow;
		// Captured before show(), so the listeners below are registered only when the popup goes
		// from hidden to shown and not on every re-show while it is open.
		boolean wasShowing = popupWindow.isShowing();
		recomputeLayout();

		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		show();
		modalLayer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		modalLayer.setTextDirection(textDirection);
		modalLayer.setTextAlignment(textAlignment);
		DropdownSpinner spinner = this.anchorSpinner;
		int selectedIdx = spinner.getSelectedItemPosition();
		PopupListView dropDownList = this.modalLayer;
		if (popupWindow.isShowing() && dropDownList != null) {
			dropDownList.setListSelectionHidden(false);
			dropDownList.setSelection(selectedIdx);
			// Checking the item only applies when a choice mode is active; the mode is set to
			// single a few lines above.
			if (dropDownList.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
				dropDownList.setItemChecked(selectedIdx, true);
			}
		}
		if (!wasShowing) {
			ViewTreeObserver obs = spinner.getViewTreeObserver();
			if (obs != null) {
				GlobalLayoutListener layoutListener = new GlobalLayoutListener(this, (byte) 1);
				obs.addOnGlobalLayoutListener(layoutListener);
				popupWindow.setOnDismissListener(new PopupDismissListener(this, layoutListener));
			}
		}
	}

	public void recomputeLayout() {
		final PopupWindow popupWindow = this.popupWindow;
		Drawable popupBackground = popupWindow.getBackground();
		DropdownSpinner spinner = this.anchorSpinner;
		final Rect spinnerPadding = spinner.tempRect;
		int spinnerPaddingX = 0;
		if (popupBackground != null) {
			// Fills the spinner's shared tempRect; with no background only left and right are
			// zeroed, which are the only sides read later.
			popupBackground.getPadding(spinnerPadding);
			// Pulls the popup out by the background padding so its visible content lines up with
			// the spinner: RTL shifts right by the right padding, LTR shifts left by the left
			// padding.
			spinnerPaddingX = spinner.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
					? spinnerPadding.right
					: -spinnerPadding.left;
		} else {
			spinnerPadding.left = spinnerPadding.right = 0;
		}
		int spinnerPaddingLeft = spinner.getPaddingLeft();
		int spinnerPaddingRight = spinner.getPaddingRight();
		int spinnerWidth = spinner.getWidth();
		int dropDownWidth = spinner.dropDownWidthMode;
		if (dropDownWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
			DropDownAdapter adapter = this.adapter;
			int contentWidth = spinner.measureContentWidth(adapter,
					popupWindow.getBackground());
			int contextWidth = (
					spinner.getContext()
							.getResources()
							.getDisplayMetrics()
							.widthPixels
							- spinnerPadding.left
							- spinnerPadding.right);
			// WRAP_CONTENT caps the measured width at the screen width minus the background
			// padding, and the max below keeps it no narrower than the spinner's inner width. For
			// example, content 900 on a 720-pixel screen with 8+8 padding becomes 704.
			if (contentWidth > contextWidth) contentWidth = contextWidth;
			setWidth(Math.max(
					contentWidth,
					spinnerWidth - spinnerPaddingLeft - spinnerPaddingRight
			));
		} else if (dropDownWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
			setWidth(spinnerWidth - spinnerPaddingLeft - spinnerPaddingRight);
		} else {
			setWidth(dropDownWidth);
		}
		if (spinner.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			// RTL aligns the popup's right edge with the spinner's inner right edge. For example,
			// width 300, right padding 16, popup 200, field 0, background right padding 8:
			// 300-16-200-0+8 = 92.
			horizontalOffset = spinnerWidth - spinnerPaddingRight
					- popupWidth - this.dropDownWidth + spinnerPaddingX;
		} else {
			// LTR example: left padding 16, field 0, background left padding 8 gives 16+0-8 = 8.
			horizontalOffset = spinnerPaddingLeft + this.dropDownWidth + spinnerPaddingX;
		}
	}

	@Override
	public void setDropDownWidth(int width) {
		dropDownWidth = width;
	}

}
