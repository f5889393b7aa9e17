/*
 * Fills an ACTION_VIEW intent for a custom tab; build() must run before the intent is used, and it
 * returns the builder so calls can be chained.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

/** Builds the intent that opens a web page in a custom tab of the user's browser. */
public final class CustomTabsBuilder {
    public final Intent intent = new Intent(Intent.ACTION_VIEW);
    /** The share-menu state: 0 default, 1 on, 2 off. */
    public int sessionMode;
    public Bundle options;

    public CustomTabsBuilder build() {
        // The session entry is added only when it is absent, so repeated builds keep an existing
        // one.
        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            Bundle session = new Bundle();
            session.putBinder("android.support.customtabs.extra.SESSION", null);
            intent.putExtras(session);
        }
        // Rewritten on every build, so the intent carries the latest sessionMode.
        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", sessionMode);
        return this;
    }
}
