/*
 * Builds the start area of a text input field: a horizontal row holding a checkable icon button
 * and a prefix text view, pinned to the start of the owning TextInputLayout. The constructor reads
 * styled attributes by index for tint, tint mode, drawable, content description, checkability,
 * size, scale type, text appearance, colour and prefix text, then adds both views.
 * updateVisibility shows the row only when the icon or the prefix is visible and asks the layout
 * to re-lay out. The prefix padding is recomputed on every measure and whenever the icon's
 * visibility changes, so the prefix lines up with the EditText's text. getPrefixWidth reports the
 * horizontal space the row takes.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;
import com.dalbelix.app.x86_64.R;

public final class TextInputStartLayout extends LinearLayout {

    public final TextInputLayout textInputLayout;

    public final PrefixTextView prefixTextView;
    public final CheckableImageButton startIconView;
    public ColorStateList startIconTintList;
    public PorterDuff.Mode startIconTintMode;
    public CharSequence startIconContentDescription;
    /**
     * When true, the prefix stays hidden even if prefix text is set.
     */
    public boolean hidden;

    public ImageView.ScaleType startIconScaleType;

    public View.OnLongClickListener startIconLongClickListener;
    /**
     * Starts at 0 and is compared against the attribute value in the constructor.
     */
    public int startIconSize;

    public TextInputStartLayout(
            final TextInputLayout textInputLayout, TypedArrayWrapper typedArrayWrapper) {
        super(textInputLayout.getContext());
        this.textInputLayout = textInputLayout;
        // Starts gone; updateVisibility decides the real state once both children are configured.
        setVisibility(GONE);
        setOrientation(HORIZONTAL);
        setLayoutParams(
                new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));

        // Initialize the start icon container view.
        startIconView =
                (CheckableImageButton)
                        LayoutInflater.from(getContext())
                                .inflate(R.layout.design_text_input_start_icon, this, false);

        // Initialize the prefix TextView.
        prefixTextView = new PrefixTextView(getContext(), null);

        if (AppResources.isLargeFontScale(getContext())) {
            ((MarginLayoutParams) startIconView.getLayoutParams()).setMarginEnd(0);
        }

        // The long-click field still holds its default null here, so both passes leave the icon
        // with no click or long-click listener.
        View.OnLongClickListener tempStartIconLongClickListener = startIconLongClickListener;
        startIconView.setOnClickListener(null);
        FeatureFlags.setLongClickListener(startIconView, tempStartIconLongClickListener);

        this.startIconLongClickListener = null;
        startIconView.setOnLongClickListener(null);
        FeatureFlags.setLongClickListener(startIconView, null);

        // Get the start icon's tint color.
        if (typedArrayWrapper.array.hasValue(70)) {
            startIconTintList = AppResources.getColorStateListFromWrapper(getContext(), typedArrayWrapper, 70);
        }

        // Get the start icon's tint mode.
        if (typedArrayWrapper.array.hasValue(71)) {
            startIconTintMode = AppResources.getPorterDuffMode(
                    typedArrayWrapper.array.getInt(71, -1), null
            );
        }

        // Set up the startIconView using the information we just gathered.
        if (typedArrayWrapper.array.hasValue(67)) {
            // Setting the drawable shows the icon and applies the tint read just above, so the
            // tint attributes must be read first.
            setStartIconDrawable(typedArrayWrapper.getDrawable(67));
            if (typedArrayWrapper.array.hasValue(66)) {
                setStartIconContentDescription(typedArrayWrapper.array.getText(66));
            }
            // The icon is checkable unless the attribute says otherwise.
            final boolean isCheckable = typedArrayWrapper.array.getBoolean(65, true);
            startIconView.setCheckable(isCheckable);
        }

        // Falls back to the minimum touch target size when the attribute is absent.
        final int startIconSize = typedArrayWrapper.array.getDimensionPixelSize(68,
                getResources().getDimensionPixelSize(R.dimen.mtrl_min_touch_target_size));
        if (startIconSize < 0) {
            ErrorReporter.report("startIconSize cannot be less than 0");
            throw null;
        }

        // Since the field starts at 0, any positive size sets the minimum width and height, while
        // a size of 0 leaves them untouched.
        if (startIconSize != this.startIconSize) {
            this.startIconSize = startIconSize;
            startIconView.setMinimumWidth(startIconSize);
            startIconView.setMinimumHeight(startIconSize);
        }

        if (typedArrayWrapper.array.hasValue(69)) {
            startIconScaleType =
                    FeatureFlags.toScaleType(typedArrayWrapper.array.getInt(69, -1));
            startIconView.setScaleType(startIconScaleType);
        }

        prefixTextView.setVisibility(View.GONE);
        prefixTextView.setId(R.id.textinput_prefix_text);
        prefixTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        prefixTextView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        // A missing attribute yields resource id 0.
        prefixTextView.setTextAppearance(typedArrayWrapper.array.getResourceId(61, 0));
        if (typedArrayWrapper.array.hasValue(62)) {
            prefixTextView.setTextColor(typedArrayWrapper.getColorStateList(62));

        }
        CharSequence tempPrefixTextViewText = typedArrayWrapper.array.getText(60);
        // The field keeps the prefix text only when it is non-empty, e.g. "" becomes null, and
        // updateVisibility uses it to decide whether the prefix shows.
        startIconContentDescription = TextUtils.isEmpty(tempPrefixTextViewText) ? null : tempPrefixTextViewText;
        prefixTextView.setText(tempPrefixTextViewText);
        updateVisibility();
        addView(startIconView);
        addView(prefixTextView);
        // Keeps the icon's accessibility description current when its focusability changes.
        setOnFocusableChangedListener(startIconView, new DispatchTask(this, (byte) 8));
    }

    /** Tells the refresher whenever the icon's focusability has changed, checked before each frame is drawn. */
    private static void setOnFocusableChangedListener(final View icon, final DescriptionRefresher refresher) {
        // A one-element array lets the lambda update the last seen focusability.
        final boolean[] focusable = {icon.isFocusable()};
        icon.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (icon.isFocusable() != focusable[0]) {
                focusable[0] = icon.isFocusable();
                refresher.refreshContentDescription();
            }
            // Returning true lets every frame draw; the listener is never removed.
            return true;
        });
    }

    public final void updatePrefixPadding() {
        EditText editText = textInputLayout.getEditText();
        if (editText == null) {
            return;
        }
        int drawablePadding = 0;
        // A visible icon already separates the prefix from the edge, so the prefix gets no start
        // padding.
        if (startIconView.getVisibility() != View.VISIBLE) {
            // Without a visible start icon the prefix takes the EditText's start padding.
            drawablePadding = editText.getPaddingStart();
        }
        // Top and bottom follow the EditText's compound padding so the prefix sits on the same
        // line as the input text.
        prefixTextView.setPaddingRelative(
                drawablePadding,
                editText.getCompoundPaddingTop(),
                getContext()
                        .getResources()
                        .getDimensionPixelSize(R.dimen.material_input_text_to_prefix_suffix_padding),
                editText.getCompoundPaddingBottom());
    }

    public final void setStartIconVisible(boolean visible) {
        // Acts only on an actual change, so repeated calls with the same value cost nothing.
        if ((startIconView.getVisibility() == VISIBLE) != visible) {
            if (!visible && startIconView.hasFocus()) {
                // Hand focus over to the EditText before the icon disappears.
                View editText = textInputLayout.getEditText();
                if (editText != null) {
                    editText.requestFocus();
                }
            }
            // GONE rather than INVISIBLE, so a hidden icon takes no space and getPrefixWidth skips
            // it.
            startIconView.setVisibility(visible ? VISIBLE : GONE);
            // Padding depends on the icon's new visibility, so it is updated after the change and
            // before the row's own visibility.
            updatePrefixPadding();
            updateVisibility();
        }
    }

    /**
     * Sets the start icon {@code Drawable}. A non-null drawable gets the start icon's tint and
     * shows the icon; {@code null} hides it and clears its long-click listener and content
     * description.
     */
    public final void setStartIconDrawable(Drawable startIconDrawable) {
        startIconView.setImageDrawable(startIconDrawable);
        if (startIconDrawable != null) {
            // Tint is applied before the icon is shown and its colour updated.
            FeatureFlags.applyStartIconTint(textInputLayout, startIconView, startIconTintList, startIconTintMode);
            setStartIconVisible(true);
            FeatureFlags.applyStartIconColor(textInputLayout, startIconView, startIconTintList);
        } else {
            // Hiding runs before the listeners and description are cleared.
            setStartIconVisible(false);
            View.OnLongClickListener tempStartIconLongClickListener = this.startIconLongClickListener;
            startIconView.setOnClickListener(null);
            FeatureFlags.setLongClickListener(startIconView, tempStartIconLongClickListener);
            this.startIconLongClickListener = null;
            startIconView.setOnLongClickListener(null);
            FeatureFlags.setLongClickListener(startIconView, null);
            setStartIconContentDescription(null);
        }
    }

    public final void setStartIconContentDescription(CharSequence startIconContentDescription) {
        // Compares by reference, so an equal but distinct CharSequence is still applied again.
        if (startIconView.getContentDescription() != startIconContentDescription) {
            startIconView.setContentDescription(startIconContentDescription);
            FeatureFlags.setViewDescription(startIconView, startIconContentDescription);
        }
    }

    public final void updateVisibility() {
        // The prefix shows only when prefix text is set and hidden is false.
        int prefixTextVisibility = !(startIconContentDescription == null || hidden) ? VISIBLE : GONE;
        // For example, a gone icon and null prefix text hide the whole row; either child visible
        // shows it.
        setVisibility(startIconView.getVisibility() == VISIBLE || prefixTextVisibility == VISIBLE ? VISIBLE : GONE);
        prefixTextView.setVisibility(prefixTextVisibility);
        // The owning layout re-lays out so the EditText can adjust to the row's new width.
        textInputLayout.requestLayout();
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Re-applied on every measure so the prefix follows any padding change on the EditText.
        updatePrefixPadding();
    }

    public final int getPrefixWidth() {
        int prefixWidth = 0;

        if (startIconView.getVisibility() == VISIBLE) {
            // Uses the measured width, so the result is meaningful only after a measure pass.
            prefixWidth += startIconView.getMeasuredWidth();
            MarginLayoutParams startIconParams = ((MarginLayoutParams) startIconView.getLayoutParams());
            prefixWidth += startIconParams.getMarginEnd();
        }

        final int calculateWith = getPaddingStart() + prefixWidth;

        // For example, row padding 0, a visible 48-pixel icon with a 16-pixel end margin, and
        // prefix start padding 0 (icon visible) give 0 + 64 + 0 = 64.
        return calculateWith + prefixTextView.getPaddingStart();
    }

}
