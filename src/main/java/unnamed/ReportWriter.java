/*
 * Static helpers: findLink returns the online help link whatever type it is given, getSystemPrefix
 * builds a capitalised maker name from Build, and normalize reduces text to lowercase letters and
 * digits.
 */
package unnamed;

import android.os.Build;

import java.util.Locale;

/** Device naming and the tutorial link for the environment tutorial. */
public final class ReportWriter {
    private ReportWriter() {
    }

    /** The official tutorial for a setting; the online help covers both. */
    public static LinkInfo findLink(SettingsDialogType type) {
        return LinkInfo.ONLINE_HELP;
    }

    /** The maker's name as shown before a model name, e.g. "Samsung". */
    public static String getSystemPrefix() {
        // Falls back to BRAND when MANUFACTURER is null or blank, and a null brand gives an empty
        // string. Only the first character is upper-cased, so "abc" becomes "Abc".
        String maker = Build.MANUFACTURER == null || Build.MANUFACTURER.trim().isEmpty() ? Build.BRAND : Build.MANUFACTURER;
        if (maker == null) {
            return "";
        }
        maker = maker.trim();
        return maker.isEmpty() ? maker : maker.substring(0, 1).toUpperCase(Locale.ROOT) + maker.substring(1);
    }

    /** Lower case letters and digits only, to compare names written differently. */
    public static String normalize(String text) {
        StringBuilder sb = new StringBuilder();
        // For example "Model X-1" becomes "modelx1": the text is lowercased first, then spaces and
        // punctuation are dropped.
        for (char c : text.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
