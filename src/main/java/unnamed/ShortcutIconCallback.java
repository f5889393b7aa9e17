/*
 * Puts asynchronously loaded icons onto VM card shortcuts, guarding against shortcut views that
 * were rebound in the meantime.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.function.Consumer;

/** Shows a loaded app icon on a VM card's shortcut, if the shortcut view still shows that app. */
public final class ShortcutIconCallback implements Consumer<Bitmap> {
    public final HomeListAdapter adapter;
    public final String tag;
    public final View shortcut;
    public final ImageView icon;

    public ShortcutIconCallback(HomeListAdapter adapter, String tag, View shortcut, ImageView icon) {
        this.adapter = adapter;
        this.tag = tag;
        this.shortcut = shortcut;
        this.icon = icon;
    }

    @Override
    public void accept(Bitmap bitmap) {
        // The tag check drops a late icon when the shortcut view has been bound to another app
        // since the load started. A null bitmap leaves the current icon in place.
        if (bitmap != null && tag.equals(shortcut.getTag())) {
            icon.setImageBitmap(bitmap);
        }
    }
}
