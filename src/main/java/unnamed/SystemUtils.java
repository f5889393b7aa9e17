/*
 * Static helpers that look up a check item's state by a dialog type's key, build a device display
 * name from the build properties, open a URI in a custom tab with a plain-intent fallback, and
 * resolve the system's primary locale. The methods share no state and need no call order.
 */
package unnamed;

import android.app.LocaleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public abstract class SystemUtils {
    static {
        StringDecoder.decode(new byte[]{}, "");
    }

    /**
     * Returns the state of the first item whose key equals the dialog type's key, or UNSUPPORTED
     * when the list is empty or nothing matches.
     */
    public static CheckState findByKey(List<CheckItem> list, SettingsDialogType settingsDialogType) {
        for (CheckItem checkItem : list) {
            if (settingsDialogType.key.equals(checkItem.key)) {
                return checkItem.state;
            }
        }
        return CheckState.UNSUPPORTED;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String systemPrefix = ReportWriter.getSystemPrefix();
        // A null model is treated as empty so that trim() cannot throw.
        if (model == null) {
            model = "";
        }
        String strTrim = model.trim();
        // If the normalized model already starts with the normalized prefix, the trimmed model is
        // returned alone, so the prefix is not repeated.
        if (ReportWriter.normalize(strTrim).startsWith(ReportWriter.normalize(systemPrefix))) {
            return strTrim;
        }
        // Otherwise the prefix, the decoder's output and the model are joined, and the whole
        // result is trimmed.
        return (systemPrefix + StringDecoder.decode(new byte[]{}, "") + strTrim).trim();
    }

    /**
     * Returns true if either the custom-tab start or the fallback start succeeds, and false only
     * when both throw ActivityNotFoundException or SecurityException.
     */
    public static boolean launchCustomTab(android.app.Activity activityLauncher, Uri uri) {
        try {
            CustomTabsBuilder customTabsBuilder = new CustomTabsBuilder();
            Intent builderIntent = customTabsBuilder.intent;
            // These extras and the session mode are set on the builder before build() is called.
            builderIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
            customTabsBuilder.sessionMode = 2;
            builderIntent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", false);
            CustomTabsBuilder builtTabs = customTabsBuilder.build();
            Intent intent = builtTabs.intent;
            intent.setData(uri);
            activityLauncher.startActivity(intent, builtTabs.options);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
            try {
                // The fallback is a plain intent carrying the same URI, started without custom-tab
                // options.
                activityLauncher.startActivity(new Intent(StringDecoder.decode(new byte[]{}, ""), uri).addCategory(StringDecoder.decode(new byte[]{}, "")));
                return true;
            } catch (ActivityNotFoundException | SecurityException e2) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e2);
                return false;
            }
        }
    }

    public static Locale getSystemLocale(Context context) {
        LocaleManager localeManager;
        LocaleList systemLocales;
        // Short-circuiting means getSystemService(Class) runs only on API 33 and above.
        if (Build.VERSION.SDK_INT >= 33 && (localeManager = context.getSystemService(LocaleManager.class)) != null) {
            systemLocales = localeManager.getSystemLocales();
        } else {
            systemLocales = null;
        }
        // When the first source gives no locales, the system resources' configuration is used
        // instead.
        if (systemLocales == null || systemLocales.isEmpty()) {
            systemLocales = Resources.getSystem().getConfiguration().getLocales();
        }
        if (systemLocales != null && !systemLocales.isEmpty()) {
            return systemLocales.get(0);
        }
        // Locale.getDefault() is the last resort, reached only when both sources are null or
        // empty.
        return Locale.getDefault();
    }
}
