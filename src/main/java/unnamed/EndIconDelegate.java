/*
 * Base class of end-icon behaviours: the constructor copies the layout, icon and context from an
 * EndIconContext, and every hook is a no-op or neutral default, so a subclass overrides only what
 * its icon needs.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

/** Behaviour behind a TextInputLayout end icon; subclasses fill in the slots they use. */
public abstract class EndIconDelegate {
    public final TextInputLayout textInputLayout;
    public final CheckableImageButton endIconView;
    public final Context context;

    public EndIconDelegate(EndIconContext endIconContext) {
        this.textInputLayout = endIconContext.textInputLayout;
        this.endIconView = endIconContext.endIconView;
        // The context is taken once here; EndIconContext reads it from the layout.
        this.context = endIconContext.getContext();
    }

    public void setUp() {
    }

    public void detachListeners() {
    }

    /**
     * Returning 0, which Android never assigns as a resource id, means the base supplies no
     * drawable or description.
     */
    public int getIconDrawableRes() {
        return 0;
    }

    public int getContentDescriptionRes() {
        return 0;
    }

    /**
     * The neutral defaults report a disabled icon, a hidden password and a closed dropdown.
     */
    public boolean isIconEnabled() {
        return false;
    }

    public boolean isPasswordShown() {
        return false;
    }

    public boolean isDropdownOpen() {
        return false;
    }

    /**
     * Visible for every box background mode unless a subclass says otherwise.
     */
    public boolean isIconVisible(int boxBackgroundMode) {
        return true;
    }

    public void refreshState() {
    }

    public void maskIfPasswordInput() {
    }

    public void maskPassword() {
    }

    /**
     * Null listeners mean the base installs no click, focus or touch-exploration handling.
     */
    public View.OnClickListener getOnIconClickListener() {
        return null;
    }

    public View.OnFocusChangeListener getOnFocusChangeListener() {
        return null;
    }

    public AccessibilityManager.TouchExplorationStateChangeListener getTouchExplorationStateChangeListener() {
        return null;
    }

    public void onEditTextAttached(EditText editText) {
    }

    public void onIconPressed() {
    }

    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfoCompat info) {
    }

    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    /** Redraws the end icon in its current checked/activated state. */
    public final void onToggled() {
        textInputLayout.refreshEndIconDrawableState();
    }
}
