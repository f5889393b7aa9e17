/*
 * Sets one accessibility value on a view.
 */
package unnamed;

import android.os.Build;
import android.view.View;

import java.util.Objects;

/** An accessibility property of a view: kept by the platform from minSdk, else in a view tag. */
public final class ViewTagSetter {
    public final int tagKey;
    public final Class type;
    public final int contentChangeType;
    public final int minSdk;
    public final byte kind;

    public ViewTagSetter(int tagKey, Class type, int contentChangeType, int minSdk, byte kind) {
        this.tagKey = tagKey;
        this.type = type;
        this.contentChangeType = contentChangeType;
        this.minSdk = minSdk;
        this.kind = kind;
    }

    public void set(View view, Object value) {
        // On minSdk or later the value goes to setAccessibilityPaneTitle, so it must be a
        // CharSequence.
        if (Build.VERSION.SDK_INT >= minSdk) {
            view.setAccessibilityPaneTitle((CharSequence) value);
            return;
        }
        Object current = view.getTag(tagKey);
        // A tag of another type counts as unset.
        if (!type.isInstance(current)) {
            current = null;
        }
        // Only a real change is stored and announced, so setting the same value twice sends a
        // single event.
        if (!Objects.equals(current, value)) {
            view.setTag(tagKey, value);
            ViewCompat.sendAccessibilityStateChanged(view, contentChangeType);
        }
    }
}
