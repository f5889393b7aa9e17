/*
 * Decodes small images into thumbnail-sized bitmaps and loads them in the background with caching
 * and request coalescing. load first checks a shared memory cache, then records the callback in
 * pendingRequests under the cache key, so repeated requests for one key share a single
 * ThumbnailLoader task on a two-thread pool. decodeSampledBitmap bounds input size and image
 * dimensions before decoding at a power-of-two sample size.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public abstract class BitmapLoader {

    private static final int BUFFER_SIZE;
    private static final int CORE_POOL_SIZE = 2;
    public static final ThreadPoolExecutor executor;
    public static final Handler mainHandler;
    private static final int MAX_DIMENSION;
    public static final HashMap<String, List<Consumer<Bitmap>>> pendingRequests;
    private static final int REQUIRED_SIZE;
    public static final BitmapMemoryCache bitmapCache;

    static {

        StringDecoder.decode(new byte[] {}, "");

        BUFFER_SIZE = 49152;

        MAX_DIMENSION = 1024;
        REQUIRED_SIZE = 192;

        mainHandler = new Handler(Looper.getMainLooper());

        // Two fixed threads with a 32-slot queue; a task submitted while both threads are busy and
        // the queue is full is rejected.
        executor = new ThreadPoolExecutor(
                CORE_POOL_SIZE, CORE_POOL_SIZE,
                0L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(CORE_POOL_SIZE * 16)
        );

        bitmapCache = new BitmapMemoryCache(4194304);
        pendingRequests = new HashMap<>();

    }

    /**
     * Returns null for empty input, input over BUFFER_SIZE bytes, or an image whose bounds are
     * unreadable or exceed MAX_DIMENSION on either side; the first decode reads only the bounds.
     */
    public static Bitmap decodeSampledBitmap(byte[] data) {
        if (data.length == 0 || data.length > BUFFER_SIZE) return null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0
                || opts.outWidth > MAX_DIMENSION  || opts.outHeight > MAX_DIMENSION) return null;

        // Halve the sample size until both sides fit the target size
        BitmapFactory.Options sampleOpts = new BitmapFactory.Options();
        sampleOpts.inSampleSize = 1;
        // For a 1000x600 image the width gives 1000, 500 and 250 at sizes 1, 2 and 4; at 8 both
        // 125 and 75 fit 192, so it decodes at one eighth.
        while (opts.outWidth / sampleOpts.inSampleSize > REQUIRED_SIZE
                || opts.outHeight / sampleOpts.inSampleSize > REQUIRED_SIZE) sampleOpts.inSampleSize *= 2;

        return BitmapFactory.decodeByteArray(data, 0, data.length, sampleOpts);
    }

    public static void load(Context context, String source, RecordEntry item,
                            Consumer<Bitmap> callback) {
        // Only the application context is passed on, so queued work does not hold the caller's
        // context.
        Context applicationContext = context.getApplicationContext();
        // The key joins source, compositeKey and timestamp, so a changed timestamp misses any
        // cache entry stored for the older one.
        String cacheKey = StringDecoder.decode(new byte[] {}, "") + source
                + StringDecoder.decode(new byte[] {25}, "") + item.compositeKey
                + StringDecoder.decode(new byte[] {17}, "") + item.timestamp;

        Bitmap cached = (Bitmap) bitmapCache.get(cacheKey);
        if (cached != null) {
            // A cache hit runs the callback at once on the calling thread.
            callback.accept(cached);
            return;
        }

        // Requests for a key that is already loading wait for that load
        synchronized (pendingRequests) {
            List<Consumer<Bitmap>> waiting = pendingRequests.get(cacheKey);
            if (waiting != null) {
                // At most 32 callbacks wait on one key; later ones are not added and are never
                // called.
                if (waiting.size() < 32) waiting.add(callback);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(callback);
            pendingRequests.put(cacheKey, waiting);
        }

        try {
            executor.execute(new ThumbnailLoader(item, applicationContext, source, cacheKey));
        } catch (RejectedExecutionException e) {
            // On rejection the key is removed so a later call can retry; the callbacks that were
            // waiting are dropped without being called.
            synchronized (pendingRequests) { pendingRequests.remove(cacheKey); }
        }
    }



}
