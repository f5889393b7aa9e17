/*
 * Drives the end icon of a text field that works as an exposed dropdown menu, opening and closing
 * an AutoCompleteTextView's popup from the icon, from the field and from accessibility clicks.
 * setUp must run before the other callbacks, because it creates the two fade animators that
 * setDropdownOpen uses and the AccessibilityManager that onIconPressed, onEditTextAttached and
 * onAccessibilityEvent read. onEditTextAttached binds the field and installs its touch and dismiss
 * listeners, and detachListeners removes them again. The shared state is dropdownOpen, which
 * toggleDropdown flips through setDropdownOpen, while ignoreTouch and lastTouchTime stop a second
 * toggle that arrives just after an accessibility click.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.dalbelix.app.x86_64.R;

public final class ExposedDropdownEndIconDelegate extends EndIconDelegate {
    public final int fadeInDuration;
    public final int fadeOutDuration;
    public final TimeInterpolator easingInterpolator;
    /**
     * The listeners are created once per delegate, so each getter returns the same instance on
     * every call.
     */
    public final SettingsActionClickListener clickListener = new SettingsActionClickListener(this, (byte) 2);
    public final DropdownFocusListener focusListener = new DropdownFocusListener(this, (byte) 1);
    public final TouchExplorationListener touchExplorationListener = new TouchExplorationListener(this);
    public AccessibilityManager accessibilityManager;
    public boolean ignoreTouch;
    /**
     * Starting at Long.MAX_VALUE makes uptimeMillis minus this value negative until the first
     * accessibility click, and toggleDropdown treats a negative gap as outside the ignore window.
     */
    public long lastTouchTime = Long.MAX_VALUE;
    public AutoCompleteTextView autoCompleteTextView;
    /**
     * This is the state the delegate last asked for, which can differ from whether the popup is
     * actually showing; onAccessibilityEvent compares the two.
     */
    public boolean dropdownOpen;
    public boolean pendingDismiss;
    public ValueAnimator fadeInAnimator;
    public ValueAnimator fadeOutAnimator;

    public ExposedDropdownEndIconDelegate(EndIconContext endIconContext) {
        super(endIconContext);
        // Both durations come from the same theme motion attribute, with 67 and 50 passed as the
        // default values for fade-in and fade-out.
        this.fadeInDuration = AppResources.getThemeInteger(endIconContext.getContext(), R.attr.motionDurationShort3, 67);
        this.fadeOutDuration = AppResources.getThemeInteger(endIconContext.getContext(), R.attr.motionDurationShort3, 50);
        this.easingInterpolator = FeatureFlags.loadInterpolator(endIconContext.getContext(), R.attr.motionEasingLinearInterpolator, AnimationUtils.LINEAR_INTERPOLATOR);
    }

    @Override
    public final void setUp() {
        // Fade-in runs from 0 to 1 and fade-out from 1 to 0, and both drive the same kind of
        // update listener, so whichever animator is running sets the icon's animated value.
        ValueAnimator ofFloat = ValueAnimator.ofFloat(0.0f, 1.0f);
        ofFloat.setInterpolator(easingInterpolator);
        ofFloat.setDuration(fadeInDuration);
        ofFloat.addUpdateListener(new EndIconFadeListener(this, (byte) 1));
        fadeInAnimator = ofFloat;
        ValueAnimator ofFloat2 = ValueAnimator.ofFloat(1.0f, 0.0f);
        ofFloat2.setInterpolator(easingInterpolator);
        ofFloat2.setDuration(fadeOutDuration);
        ofFloat2.addUpdateListener(new EndIconFadeListener(this, (byte) 1));
        fadeOutAnimator = ofFloat2;
        // Only the fade-out animator gets an end listener.
        ofFloat2.addListener(new FadeOutEndListener(this, (byte) 2));
        // This must be set before any accessibility callback or onEditTextAttached runs, because
        // those methods call it without a null check.
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    @Override
    public final View.OnFocusChangeListener getOnFocusChangeListener() {
        return focusListener;
    }

    @Override
    public final void detachListeners() {
        AutoCompleteTextView autoCompleteTextView = this.autoCompleteTextView;
        // Null before any field has been attached, in which case there is nothing to detach.
        if (autoCompleteTextView != null) {
            autoCompleteTextView.setOnTouchListener(null);
            autoCompleteTextView.setOnDismissListener(null);
        }
    }

    @Override
    public final int getContentDescriptionRes() {
        return R.string.exposed_dropdown_menu_content_description;
    }

    @Override
    public final void onIconPressed() {
        // With touch exploration on, a non-typable field whose icon lacks focus has its popup
        // dismissed first; the toggle itself happens later in the posted task.
        if (accessibilityManager.isTouchExplorationEnabled() && isDropdownUsable(autoCompleteTextView) && !endIconView.hasFocus()) {
            autoCompleteTextView.dismissDropDown();
        }
        // post defers the task until after the current event, and it needs onEditTextAttached to
        // have set autoCompleteTextView already.
        autoCompleteTextView.post(new TaskDispatcher(this, (byte) 8));
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfoCompat accessibilityNodeWrapper) {
        AccessibilityNodeInfo accessibilityNodeInfo = accessibilityNodeWrapper.unwrap();
        // A field that cannot be typed into reports itself as a Spinner, so accessibility services
        // present it as a selector rather than a text box.
        if (!isDropdownUsable(autoCompleteTextView)) {
            accessibilityNodeInfo.setClassName(Spinner.class.getName());
        }
        if (accessibilityNodeInfo.isShowingHintText()) {
            accessibilityNodeInfo.setHintText(null);
        }
    }

    public final void toggleDropdown() {
        if (autoCompleteTextView == null) {
            return;
        }
        // A touch handled within the last 300 ms is ignored once
        long sinceLastTouch = SystemClock.uptimeMillis() - lastTouchTime;
        // Example: if lastTouchTime is 1000 and now is 1200, the gap is 200, so ignoreTouch stays
        // set and this call returns without toggling; at 1400 the gap is 400 and the flag is
        // cleared.
        if (sinceLastTouch < 0 || sinceLastTouch > 300) {
            ignoreTouch = false;
        }
        if (ignoreTouch) {
            ignoreTouch = false;
            return;
        }
        // The state is flipped first, and then the popup is matched to it; focus is requested
        // before showDropDown.
        setDropdownOpen(!dropdownOpen);
        if (dropdownOpen) {
            autoCompleteTextView.requestFocus();
            autoCompleteTextView.showDropDown();
        } else {
            autoCompleteTextView.dismissDropDown();
        }
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        if (accessibilityManager.isEnabled() && !isDropdownUsable(autoCompleteTextView)) {
            // Focus events count as a trigger only when dropdownOpen says open but the popup is
            // not showing, so the popup can be reopened to match the state.
            boolean isPopupShowing = (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED || accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) && dropdownOpen && !autoCompleteTextView.isPopupShowing();
            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED || isPopupShowing) {
                toggleDropdown();
                // Set after toggling, so a toggleDropdown call within the next 300 ms returns once
                // without changing state.
                ignoreTouch = true;
                lastTouchTime = SystemClock.uptimeMillis();
            }
        }
    }

    public final void setDropdownOpen(boolean open) {
        // Repeated calls with the same value do nothing; any change needs the animators that setUp
        // creates.
        if (dropdownOpen != open) {
            dropdownOpen = open;
            fadeInAnimator.cancel();
            fadeOutAnimator.start();
        }
    }

    @Override
    public final void onEditTextAttached(EditText editText) {
        if (!(editText instanceof AutoCompleteTextView)) {
            throw new RuntimeException("EditText needs to be an AutoCompleteTextView if an Exposed Dropdown Menu is being used.");
        }
        this.autoCompleteTextView = (AutoCompleteTextView) editText;
        autoCompleteTextView.setOnTouchListener(new ExposedTouchListener(this, (byte) 1));
        autoCompleteTextView.setOnDismissListener(new ExposedDismissListener(this));
        // A threshold of 0 lets the popup show its list even when the field is empty.
        autoCompleteTextView.setThreshold(0);
        textInputLayout.setErrorIconDrawable(null);
        // A non-typable field under touch exploration hides the end icon from accessibility,
        // leaving clicks on the field itself to onAccessibilityEvent.
        if (editText.getInputType() == 0 && accessibilityManager.isTouchExplorationEnabled()) {
            endIconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        textInputLayout.setEndIconVisible(true);
    }

    @Override
    public final int getIconDrawableRes() {
        return R.drawable.mtrl_dropdown_arrow;
    }

    @Override
    public final boolean isDropdownOpen() {
        return dropdownOpen;
    }

    @Override
    public final View.OnClickListener getOnIconClickListener() {
        return clickListener;
    }

    @Override
    public final boolean isIconVisible(int boxBackgroundMode) {
        // The icon is shown for every box background mode except none.
        return boxBackgroundMode != TextInputLayout.BOX_BACKGROUND_NONE;
    }

    @Override
    public final AccessibilityManager.TouchExplorationStateChangeListener getTouchExplorationStateChangeListener() {
        return touchExplorationListener;
    }

    /** A dropdown field is typed into unless its input type is TYPE_NULL. */
    public static boolean isDropdownUsable(EditText editText) {
        return editText.getInputType() != 0;
    }
}
