/*
 * An autocomplete text field for exposed dropdown menus that keeps its own modal DropdownPopup
 * next to the superclass dropdown. While touch exploration or a switch-access service is active,
 * showing and dismissing go through that popup; otherwise the superclass dropdown is used.
 * Adapter, background and item-selected listener changes are passed on to the popup, so both paths
 * show the same items. The field looks up its enclosing TextInputLayout to take its hint, refresh
 * its drawable state and click its end icon. Under an AT_MOST width spec the field widens to fit a
 * sample of its items.
 */
package unnamed;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import androidx.annotation.ArrayRes;
import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.dalbelix.app.x86_64.R;

import java.util.List;
import java.util.Locale;

public final class DropdownAutoComplete extends DropdownBase {

  public final int[] selectedStateSet = {android.R.attr.state_selected};
  public final Rect backgroundPadding;
  public final AccessibilityManager accessibilityManager;
  public final DropdownPopup popup;
  public final float popupElevation;
  @LayoutRes public final int simpleItemLayoutRes;

  @ColorInt public int simpleItemSelectedColor;
  @Nullable public ColorStateList simpleItemSelectedRippleColor;
  @Nullable public ColorStateList dropDownBackgroundTint;

  public DropdownAutoComplete(@NonNull Context context, @Nullable AttributeSet attributeSet) {
    super(com.google.android.material.theme.overlay.MaterialThemeOverlay.wrap(context, attributeSet, R.attr.autoCompleteTextViewStyle, 0), attributeSet);

    backgroundPadding = new Rect();
    Context themedContext = getContext();
    // Indexes into this array are used by meaning below: 0 editable flag, 1 popup elevation, 2
    // background tint, 3 item layout, 4 selected color, 5 ripple color, 6 item array.
    TypedArray typedArray = AppInstaller.obtainStyledAttributes(themedContext, attributeSet, AttrSet.styleable, R.attr.autoCompleteTextViewStyle, R.style.Widget_AppCompat_AutoCompleteTextView);
    // An explicit 0 at index 0 removes the key listener, so the text can't be typed and key
    // handling in onKeyDown takes its non-editable branch.
    if (typedArray.hasValue(0) && typedArray.getInt(0, 0) == 0) {
      setKeyListener(null);
    }

    simpleItemLayoutRes = typedArray.getResourceId(3, R.layout.mtrl_auto_complete_simple_item);
    popupElevation = typedArray.getDimensionPixelOffset(1,
        themedContext.getResources().getDimensionPixelOffset(R.dimen.mtrl_exposed_dropdown_menu_popup_elevation));

    if (typedArray.hasValue(2)) {
      dropDownBackgroundTint = ColorStateList.valueOf(typedArray.getColor(2, 0));
    }

    simpleItemSelectedColor = typedArray.getColor(4, 0);
    simpleItemSelectedRippleColor = AppResources.getColorStateListFromAttr(themedContext, typedArray, 5);
    accessibilityManager = (AccessibilityManager) themedContext.getSystemService(Context.ACCESSIBILITY_SERVICE);

    // The popup is modal, focusable, anchored to this view and asks for no soft keyboard.
    popup = new DropdownPopup(themedContext, null, R.attr.listPopupWindowStyle, 0);
    popup.modal = true;
    PopupWindow popupWindow = popup.popupWindow;
    popupWindow.setFocusable(true);
    popup.anchorView = this;
    popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    popup.setAdapter(getAdapter());
    popup.itemClickListener = new ItemSelectedListener(this, (byte) 1);

    // Runs after the popup exists, because setSimpleItems goes through setAdapter, which hands the
    // adapter to the popup.
    if (typedArray.hasValue(6)) {
      setSimpleItems(typedArray.getResourceId(6, 0));
    }

    typedArray.recycle();
  }

  /**
   * A static bridge that lets other classes get an item's display text through the protected
   * conversion method.
   */
  @Nullable
  public static CharSequence selectionAsText(DropdownAutoComplete dropdown, Object obj) {
    return dropdown.convertSelectionToString(obj);
  }

  /** True while touch exploration or Switch Access is in use. */
  public final boolean isAccessibilityNavigationActive() {
    // Returns false with no manager. Touch exploration alone is enough. Otherwise the enabled
    // generic-feedback services are scanned for a settings activity whose name contains the
    // switch-access marker.
    AccessibilityManager am = accessibilityManager;
    if (am == null) {
      return false;
    }
    if (am.isTouchExplorationEnabled()) {
      return true;
    }
    if (am != null && am.isEnabled()) {
      List<AccessibilityServiceInfo> serviceList = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
      if (serviceList != null) {
        for (AccessibilityServiceInfo serviceInfo : serviceList) {
          if (serviceInfo.getSettingsActivityName() != null &&
              serviceInfo.getSettingsActivityName().contains("SwitchAccess")) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Nullable
  public final TextInputLayout getTextInputLayout() {
    // Walks up the parents until the first TextInputLayout and returns null if there is none, as
    // before the view is attached.
    ViewParent directParentContainer = getParent();
    while (directParentContainer != null) {

      ViewParent textInputLayout = directParentContainer;
      directParentContainer = directParentContainer.getParent();
      if (textInputLayout instanceof TextInputLayout) {
        return (TextInputLayout) textInputLayout;
      }
    }
    return null;
  }

  @Override
  public final void dismissDropDown() {
    // In accessibility mode the custom popup is the one that was shown, so it is the one closed.
    if (isAccessibilityNavigationActive()) {
      popup.dismiss();
    } else {
      super.dismissDropDown();
    }
  }

  @Nullable
  public ColorStateList getDropDownBackgroundTintList() {
    return dropDownBackgroundTint;
  }

  @Nullable
  @Override
  public CharSequence getHint() {
    // The layout's hint takes priority while the layout draws the hint itself.
    TextInputLayout textInputLayout = getTextInputLayout();
    if ((textInputLayout != null) && textInputLayout.isProvidingHint()) {
      return textInputLayout.getHint();
    }
    return super.getHint();
  }

  public float getPopupElevation() {
    return popupElevation;
  }

  @ColorInt
  public int getSimpleItemSelectedColor() {
    return simpleItemSelectedColor;
  }

  @Nullable
  public ColorStateList getSimpleItemSelectedRippleColor() {
    return simpleItemSelectedRippleColor;
  }

  @Override
  public final boolean isPopupShowing() {
    DropdownPopup ddp = this.popup;
    // The null check covers any call that arrives before the constructor assigns popup.
    return (ddp != null && ddp.popupWindow.isShowing()) || super.isPopupShowing();
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    TextInputLayout textInputLayout = getTextInputLayout();
    // Only when the enclosing layout draws the hint and the field has none of its own. On devices
    // whose lowercased manufacturer matches one specific value, an empty hint is set.
    if (textInputLayout != null && textInputLayout.isProvidingHint() && super.getHint() == null) {
      String manufacturer = Build.MANUFACTURER;
      if ((manufacturer != null ? manufacturer.toLowerCase(Locale.ENGLISH) : "").equals("meizu")) {
        setHint("");
      }
    }
  }

  @Override
  public final void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Closes the custom popup so it does not stay open after its anchor leaves the window.
    popup.dismiss();
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    // While a dropdown is open, keys go to the superclass for list navigation.
    if (isPopupShowing()) {
      return super.onKeyDown(keyCode, keyEvent);
    }
    boolean isConfirmKey = keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
    boolean isSpace = keyCode == KeyEvent.KEYCODE_SPACE;
    // Confirm keys open the dropdown through the end icon.
    if (getKeyListener() != null ? isConfirmKey && getMaxLines() == 1 : isConfirmKey || isSpace) {
      TextInputLayout textInputLayout = getTextInputLayout();
      if (textInputLayout != null) {
        textInputLayout.findViewById(R.id.text_input_end_icon).performClick();
      }
      return true;
    }
    return super.onKeyDown(keyCode, keyEvent);
  }

  @Override
  public final void onMeasure(int widthSpec, int heightSpec) {
    super.onMeasure(widthSpec, heightSpec);

    // Other modes keep the superclass measurement.
    if (MeasureSpec.getMode(widthSpec) == MeasureSpec.AT_MOST) {
      int measuredWidth = getMeasuredWidth();
      int dropdownWidth = 0;
      Adapter adapter = getAdapter();
      TextInputLayout textInputLayout = getTextInputLayout();

      if (adapter != null && textInputLayout != null) {
        // Unspecified specs, so items report their natural width.
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);

        // Sample up to 15 items around the current selection
        DropdownPopup ddp = popup;
        // A -1 from a hidden popup or an empty selection is clamped to 0.
        int selectedPos = Math.max(0, ddp.popupWindow.isShowing() ? ddp.modalLayer.getSelectedItemPosition() : -1);

        // The window holds 15 items and is moved back at the end of the list. With 40 items and
        // selection 30, end is 40 and start 25. With 10 items and selection 3, it covers 0 to 10.
        int endPos = Math.min(adapter.getCount(), selectedPos + 15);
        int startPos = Math.max(0, endPos - 15);

        View lastView = null;
        int lastType = 0;
        int maxItemWidth = 0;
        // Widest sampled item
        for (int position = startPos; position < endPos; position++) {
          int viewType = adapter.getItemViewType(position);
          // A recycled view is handed back only for the same view type, so the adapter never gets
          // a view of another type.
          if (viewType != lastType) {
            lastView = null;
            lastType = viewType;
          }
          lastView = adapter.getView(position, lastView, textInputLayout);

          // Views inflated without a parent may have no layout params, so they get wrap_content
          // before they are measured.
          if (lastView.getLayoutParams() == null) {
            lastView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          }
          lastView.measure(widthMeasureSpec, heightMeasureSpec);

          maxItemWidth = Math.max(maxItemWidth, lastView.getMeasuredWidth());
        }
        // Add the popup background's padding
        Drawable background = ddp.popupWindow.getBackground();
        if (background != null) {
          background.getPadding(backgroundPadding);
          maxItemWidth += backgroundPadding.left + backgroundPadding.right;
        }
        // Leave room for the end icon
        dropdownWidth = textInputLayout.findViewById(R.id.text_input_end_icon).getMeasuredWidth() + maxItemWidth;
      }
      // Widen to fit the items, within the size the parent allows
      setMeasuredDimension(
          Math.min(Math.max(measuredWidth, dropdownWidth), MeasureSpec.getSize(widthSpec)), getMeasuredHeight());
    }
  }

  @Override
  public final void onWindowFocusChanged(boolean hasWindowFocus) {
    // Focus changes are ignored in accessibility mode, leaving the custom popup to open and close
    // only through showDropDown and dismissDropDown.
    if (isAccessibilityNavigationActive()) {
      return;
    }
    super.onWindowFocusChanged(hasWindowFocus);
  }


  @Override
  public <T extends ListAdapter & Filterable> void setAdapter(@Nullable T adapter) {
    super.setAdapter(adapter);
    // Gives the popup the superclass's stored adapter, so the custom popup lists the same items.
    popup.setAdapter(getAdapter());
  }

  @Override
  public void setDropDownBackgroundDrawable(@Nullable Drawable drawable) {
    super.setDropDownBackgroundDrawable(drawable);
    // The popup may not exist yet
    DropdownPopup ddp = popup;
    if (ddp != null) {
      ddp.setBackgroundDrawable(drawable);
    }
  }

  public void setDropDownBackgroundTint(@ColorInt int color) {
    setDropDownBackgroundTintList(ColorStateList.valueOf(color));
  }

  public void setDropDownBackgroundTintList(@Nullable ColorStateList colorStateList) {
    // Always stored for the getter, but applied only when the current dropdown background is a
    // MaterialShapeDrawable.
    dropDownBackgroundTint = colorStateList;

    Drawable dropDownBackground = getDropDownBackground();
    if (dropDownBackground instanceof com.google.android.material.shape.MaterialShapeDrawable) {
      ((com.google.android.material.shape.MaterialShapeDrawable) dropDownBackground).setTintList(dropDownBackgroundTint);
    }
  }

  @Override
  public void setOnItemSelectedListener(@Nullable AdapterView.OnItemSelectedListener onItemSelectedListener) {
    super.setOnItemSelectedListener(onItemSelectedListener);
    // The popup receives the listener read back from the superclass, including null to clear it.
    popup.userItemSelectedCallback = getOnItemSelectedListener();
  }

  @Override
  public void setRawInputType(int type) {
    super.setRawInputType(type);
    TextInputLayout textInputLayout = getTextInputLayout();
    if (textInputLayout != null) {
      // Lets the enclosing layout recompute its drawable state after the input type changes.
      textInputLayout.refreshDrawableState();
    }
  }

  public void setSimpleItemSelectedColor(@ColorInt int simpleItemSelectedColor) {
    this.simpleItemSelectedColor = simpleItemSelectedColor;

    // Only a SimpleItemAdapter is told to redraw with the new color. Other adapters don't see the
    // change.
    if (getAdapter() instanceof SimpleItemAdapter) {
      ((SimpleItemAdapter) getAdapter()).notifyChanged();
    }
  }

  public void setSimpleItemSelectedRippleColor(@Nullable ColorStateList simpleItemSelectedRippleColor) {
    this.simpleItemSelectedRippleColor = simpleItemSelectedRippleColor;

    if (getAdapter() instanceof SimpleItemAdapter) {
      ((SimpleItemAdapter) getAdapter()).notifyChanged();
    }
  }

  public void setSimpleItems(String[] items) {
    // Replaces any current adapter with a simple one built from the item layout read in the
    // constructor.
    setAdapter(new SimpleItemAdapter(this, getContext(), simpleItemLayoutRes, items));
  }


  @Override
  public final void showDropDown() {
    // Mirrors dismissDropDown, so a popup is closed by the same path that opened it.
    if (isAccessibilityNavigationActive()) {
      popup.show();
    } else {
      super.showDropDown();
    }
  }

  public void setSimpleItems(@ArrayRes int resourceId) {
    setSimpleItems(getResources().getStringArray(resourceId));
  }
}
