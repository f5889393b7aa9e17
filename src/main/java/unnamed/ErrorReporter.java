/*
 * Combines two jobs in one class. An instance is an insets listener that pads a view clear of the
 * system bars and the display cutout. The static helpers each throw IllegalStateException or
 * IllegalArgumentException for a failed check. The exception is warn, which only writes to the
 * log.
 */
package unnamed;

import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Throw helpers for failed checks (each throws, as the code's callers expect), and, as an object, the main window's
 * insets listener that keeps the content clear of the system bars and the display cutout.
 */
public final class ErrorReporter implements OnApplyWindowInsetsListener {
    /**
     * The byte given to the constructor, widened to int; onApplyWindowInsets does not read it.
     */
    public final int kind;

    public ErrorReporter(byte kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Asking for both types at once gives the larger inset on each side. For example, a 63 px
        // status bar and an 80 px cutout at the top give a top inset of 80.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // Replaces the view's whole padding, so any padding the view had before is overwritten.
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // Returning CONSUMED stops these insets from reaching the view's children, so they are not
        // padded a second time.
        return WindowInsetsCompat.CONSUMED;
    }

    public static void report() {
        throw new IllegalStateException();
    }

    /**
     * Unlike the no-argument report, this overload throws IllegalArgumentException.
     */
    public static void report(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * The message is subject directly followed by message, with no separator. For example, "vm1"
     * and " not found" give "vm1 not found".
     */
    public static void report(Object subject, String message) {
        throw new IllegalStateException(subject + message);
    }

    /**
     * String.valueOf turns a null detail into the text "null" instead of failing.
     */
    public static void reportError(Object detail) {
        throw new IllegalStateException(String.valueOf(detail));
    }

    /**
     * Builds the same subject-then-message text as report(Object, String), but throws
     * IllegalArgumentException.
     */
    public static void reportErrorFor(Object subject, String message) {
        throw new IllegalArgumentException(subject + message);
    }

    public static void reportInvalidArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void reportInvalidInput(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void reportInvalidSession(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void logError(String message) {
        throw new IllegalStateException(message);
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * The text is built as prefix, subject, suffix, which is not the parameter order. For example,
     * subject 3, suffix ")" and prefix "bad id (" give "bad id (3)".
     */
    public static void fail(Object subject, String suffix, String prefix) {
        throw new IllegalStateException(prefix + subject + suffix);
    }

    public static void abort() {
        throw new IllegalStateException();
    }

    /**
     * The only helper here that returns: it logs a warning and lets the caller go on.
     */
    public static void warn(String message) {
        Log.w("ErrorReporter", message);
    }
}
