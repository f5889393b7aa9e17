/*
 * Static pass-throughs to API 28 methods: a TextView's first-baseline height and text metrics
 * params, and ICU's locale digit strings. Callers must run on API 28 or later.
 */
package unnamed;

import android.icu.text.DecimalFormatSymbols;
import android.text.PrecomputedText;
import android.widget.TextView;

/** TextView calls that exist from API 28. */
public final class TextApi28Helper {
    private TextApi28Helper() {
    }

    public static void setFirstBaselineToTopHeight(TextView textView, int height) {
        textView.setFirstBaselineToTopHeight(height);
    }

    public static PrecomputedText.Params getTextMetricsParams(TextView textView) {
        return textView.getTextMetricsParams();
    }

    public static String[] getDigitStrings(DecimalFormatSymbols symbols) {
        return symbols.getDigitStrings();
    }
}
