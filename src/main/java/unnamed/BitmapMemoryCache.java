/*
 * An LRU cache of bitmaps keyed by string. It evicts the least recently used entries once their
 * summed sizes pass the limit.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Icon bitmaps kept in memory, bounded by their size in bytes. */
public final class BitmapMemoryCache extends LruCache<String, Bitmap> {
    public BitmapMemoryCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected final int sizeOf(String key, Bitmap value) {
        // Counting bytes rather than entries makes maxBytes a bound on memory.
        return value.getByteCount();
    }
}
