/*
 * Delivers an asynchronously loaded icon bitmap to the row it was requested for.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.function.Consumer;

/** Shows a loaded app icon on a quick-launch row, if the row still shows that app. */
public final class IconLoadCallback implements Consumer<Bitmap> {
    public final HomeListAdapter adapter;
    public final RecordEntry entry;
    public final ImageView icon;

    public IconLoadCallback(HomeListAdapter adapter, RecordEntry entry, ImageView icon) {
        this.adapter = adapter;
        this.entry = entry;
        this.icon = icon;
    }

    @Override
    public void accept(Bitmap bitmap) {
        // Rows are reused, and each bound row tags its icon with the entry's key. A late result
        // for an entry the row no longer shows is dropped, and a null bitmap leaves the current
        // image.
        if (bitmap != null && entry.compositeKey.equals(icon.getTag())) {
            icon.setImageBitmap(bitmap);
        }
    }
}
