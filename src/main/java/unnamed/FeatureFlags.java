/*
 * Holds the running VM's capability bits in a volatile static mask that any thread can read with
 * isEnabled. It also collects small shared helpers. Diagnostics helpers append "label: value"
 * lines to a StringBuilder, catching failures so one bad part does not end the report. View and
 * tint helpers find child views, resolve theme values and tint text-field icons. The two tint
 * methods share mergedState, which joins the layout's and the icon's drawable states.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import android.animation.TimeInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.os.TraceCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.motion.MotionUtils;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * The guest's capability switches of the running VM (bit 0 microphone, 1 camera, 2 location, 3 clipboard,
 * 4 sensors), and small helpers the app shares: diagnostics text lines, view look-ups and icon tints.
 */
public final class FeatureFlags {
    /** The capability bits of the running VM's profile. */
    public static volatile int mask;

    private FeatureFlags() {
    }

    public static boolean isEnabled(int bit) {
        // Tests one bit; for example, bit 3 tests 1 << 3 = 8. Java shifts an int by the bit number
        // modulo 32, so bit 35 tests the same bit as bit 3.
        return (mask & (1 << bit)) != 0;
    }

    // ---- diagnostics text ----

    /** Appends one "label: value" line. */
    public static void append(StringBuilder builder, String label, Object value) {
        // Each call writes exactly one line ending in '\n'. A null value is written as "null".
        builder.append(label).append(": ").append(value).append('\n');
    }

    public static void appendLine(StringBuilder builder, String label, Object value) {
        append(builder, label, value);
    }

    public static void appendField(StringBuilder builder, String label, Object value) {
        append(builder, label, value);
    }

    /** Runs a part of the report; a part that fails leaves its error in the report instead of ending it. */
    public static void appendTask(StringBuilder builder, String label, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException error) {
            append(builder, label, error);
        }
    }

    /** Appends a global setting, or the fallback where it is not set. */
    public static void appendProperty(Context context, StringBuilder builder, String key, String fallback) {
        String value = null;
        try {
            // Settings.Global.getString returns null for a key that is not set, and that null
            // selects the fallback below.
            value = android.provider.Settings.Global.getString(context.getContentResolver(), key);
        } catch (RuntimeException error) {
            // A lookup that throws is only logged, so value stays null and the fallback is written
            // in its place.
            Log.w("FeatureFlags", error);
        }
        append(builder, key, value == null ? fallback : value);
    }

    public static String readText(File file) throws IOException {
        // Reads the whole file into memory and decodes it as UTF-8; bytes that are not valid UTF-8
        // become replacement characters.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static String formatRate(float rate) {
        // Locale.ROOT always uses '.' as the decimal point with two places, so 59.9401 gives
        // "59.94" in every locale.
        return String.format(Locale.ROOT, "%.2f", rate);
    }

    public static String formatMode(Display.Mode mode) {
        return mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight() + "@" + formatRate(mode.getRefreshRate());
    }

    // ---- views ----

    /** Finds a view with the id among the children of {@code root} (not {@code root} itself). */
    public static View findChildViewById(View root, int id) {
        // A root that is not a ViewGroup has no children, so the result is null even when the
        // root's own id matches.
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int index = 0; index < group.getChildCount(); index++) {
            // Searches each child's subtree, including the child itself, in child order; the first
            // match found wins.
            View found = group.getChildAt(index).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static View findView(View root, int id) {
        return findChildViewById(root, id);
    }

    /** The colour a resolved theme attribute stands for. */
    public static int resolveColor(Context context, TypedValue value) {
        // A nonzero resourceId means the attribute points to a colour resource, which is then
        // loaded. Otherwise data holds the colour value itself.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static int getIntAttr(Context context, int attr, int defaultValue) {
        return MaterialColors.getColor(context, attr, defaultValue);
    }

    public static TimeInterpolator resolveAttr(Context context, int attr, TimeInterpolator defaultValue) {
        return MotionUtils.resolveThemeInterpolator(context, attr, defaultValue);
    }

    public static TimeInterpolator loadInterpolator(Context context, int attr, TimeInterpolator defaultValue) {
        return resolveAttr(context, attr, defaultValue);
    }

    public static void beginSection(String name) {
        TraceCompat.beginSection(name);
    }

    public static ImageView.ScaleType toScaleType(int value) {
        switch (value) {
            case 0:
                return ImageView.ScaleType.FIT_XY;
            case 1:
                return ImageView.ScaleType.FIT_START;
            case 2:
                return ImageView.ScaleType.FIT_CENTER;
            case 3:
                return ImageView.ScaleType.FIT_END;
            case 5:
                return ImageView.ScaleType.CENTER_CROP;
            case 6:
                return ImageView.ScaleType.CENTER_INSIDE;
            // Value 4, and any value not listed, gives CENTER; for example, 5 gives CENTER_CROP
            // and 4 gives CENTER.
            default:
                return ImageView.ScaleType.CENTER;
        }
    }

    /** Tints an end or start icon of a text field with the tint for the field's current state. */
    public static void applyStartIconTint(TextInputLayout layout, CheckableImageButton icon, ColorStateList tint,
            PorterDuff.Mode mode) {
        Drawable drawable = icon.getDrawable();
        if (drawable == null) {
            return;
        }
        // Wrapping and mutate let the tint change this icon's drawable without touching other
        // users of the same drawable.
        drawable = DrawableCompat.wrap(drawable).mutate();
        // A stateful tint is resolved now to the single colour for the combined state. It then
        // stays fixed until applyStartIconColor runs again.
        if (tint != null && tint.isStateful()) {
            int[] state = mergedState(layout, icon);
            DrawableCompat.setTintList(drawable, ColorStateList.valueOf(tint.getColorForState(state, tint.getDefaultColor())));
        } else {
            DrawableCompat.setTintList(drawable, tint);
        }
        if (mode != null) {
            DrawableCompat.setTintMode(drawable, mode);
        }
        // Sets the drawable again only when wrapping produced a new object, which avoids an extra
        // redraw.
        if (icon.getDrawable() != drawable) {
            icon.setImageDrawable(drawable);
        }
    }

    /** Refreshes a stateful icon tint after the field's state changed. */
    public static void applyStartIconColor(TextInputLayout layout, CheckableImageButton icon, ColorStateList tint) {
        Drawable drawable = icon.getDrawable();
        // Returns early when there is no drawable or the tint has no state-dependent colours,
        // because there is nothing to refresh.
        if (drawable == null || tint == null || !tint.isStateful()) {
            return;
        }
        int color = tint.getColorForState(mergedState(layout, icon), tint.getDefaultColor());
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
        icon.setImageDrawable(drawable);
    }

    private static int[] mergedState(TextInputLayout layout, CheckableImageButton icon) {
        int[] layoutState = layout.getDrawableState();
        int[] iconState = icon.getDrawableState();
        // Layout states come first and icon states follow; for example, layout [a, b] and icon [c]
        // give [a, b, c].
        int[] state = Arrays.copyOf(layoutState, layoutState.length + iconState.length);
        System.arraycopy(iconState, 0, state, layoutState.length, iconState.length);
        return state;
    }

    /** Sets an icon's long-click listener and makes it focusable and clickable as its listeners need. */
    public static void setLongClickListener(CheckableImageButton icon, View.OnLongClickListener listener) {
        icon.setOnLongClickListener(listener);
        // Reads the click listener that is already set, so any click listener must be set before
        // this call to count.
        boolean clickable = icon.hasOnClickListeners();
        boolean longClickable = listener != null;
        // The icon stays focusable and visible to accessibility when it has either kind of
        // listener. Clicking and pressing follow the click listener only.
        boolean focusable = clickable || longClickable;
        icon.setFocusable(focusable);
        icon.setClickable(clickable);
        icon.setPressable(clickable);
        icon.setLongClickable(longClickable);
        icon.setImportantForAccessibility(focusable ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public static void setViewDescription(View view, CharSequence description) {
        view.setContentDescription(description);
    }

    public static void setContentDescription(View view, CharSequence description) {
        view.setContentDescription(description);
    }
}
