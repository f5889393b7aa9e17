/*
 * Runs on a worker thread. The cache file name is a digest of the entry's compositeKey and
 * timestamp, under the instance's data directory. The guest is queried only on a cache miss, and
 * only while GuestControl is connected and this instance is the active runtime. Whatever the
 * outcome, a MediaTask with the key and the bitmap, which may be null, is posted to the main
 * handler.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.dalbelix.app.apps.GuestControl;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * RecordEntry thumbnail loader. Tries the on-disk cache first,
 * then fetches from the guest via guest control and caches atomically.
 */
public final class ThumbnailLoader implements Runnable {
    public final RecordEntry spec;
    public final Context context;
    public final String instanceName;
    /**
     * Key for the in-memory bitmap cache and the posted MediaTask. The file name on disk comes
     * from the digest instead.
     */
    public final String cacheKey;

    public ThumbnailLoader(RecordEntry spec,
                    Context context,
                    String instanceName, String cacheKey) {
        this.spec = spec;
        this.context = context;
        this.instanceName = instanceName;
        this.cacheKey = cacheKey;
    }

    @Override
    public final void run() {
        Bitmap img = null;

        // Any exception ends the attempt, but img keeps whatever was decoded. A bitmap fetched
        // before a failed cache write is therefore still delivered.
        try {
            // Build a deterministic cache filename from the entry's fields
            StringBuilder hash = new StringBuilder();
            // The algorithm name, separators and format pattern all come from StringDecoder.
            // Masking with 0xff formats each byte as 0 to 255 instead of a negative value.
            MessageDigest md = MessageDigest.getInstance(
                    StringDecoder.decode(new byte[]{}, ""));
            byte[] digest = md.digest((StringDecoder.decode(new byte[]{}, "")
                    + spec.compositeKey
                    + StringDecoder.decode(new byte[]{}, "")
                    + spec.timestamp)
                    .getBytes(StandardCharsets.UTF_8));
            for (byte b : digest)
                hash.append(String.format(Locale.ROOT,
                        StringDecoder.decode(new byte[]{}, ""), b & 0xff));

            java.nio.file.Path instanceDataDir = VmRepository.getInstance(context)
                    .getVmDir(instanceName)
                    .toPath();
            java.nio.file.Path cacheDir = instanceDataDir
                    .resolve(StringDecoder.decode(new byte[]{}, ""));
            java.nio.file.Path localFile = cacheDir.resolve(hash
                    + StringDecoder.decode(new byte[]{}, ""));

            // Try loading from the local cache file
            if (Files.isRegularFile(localFile, LinkOption.NOFOLLOW_LINKS)
                    && Files.size(localFile) <= 48L * 1024L) {
                // NOFOLLOW_LINKS keeps a symlink from being read. A file over 48 KiB (49152 bytes)
                // is skipped, so it is fetched again and later replaced.
                img = BitmapLoader.decodeSampledBitmap(Files.readAllBytes(localFile));
                // Deleting an undecodable file lets the next attempt fetch it again.
                if (img == null)
                    // Remove corrupted cache file
                    Files.deleteIfExists(localFile);
            }

            if (img == null
                    && GuestControl.connected
                    && instanceName.equals(RuntimeManager.getInstance(context).getActiveName())) {
                JSONObject req = spec.toJson()
                        .put(StringDecoder.decode(new byte[]{}, ""),
                                StringDecoder.decode(new byte[]{}, ""));
                JSONObject resp = GuestControl.request(req, -1, 5000);

                String bodyData = resp.optString(StringDecoder.decode(new byte[]{}, ""));
                // When the body has the decoded prefix, only the text after the first comma is
                // kept as the Base64 payload. With no comma, the body is used whole.
                if (bodyData.startsWith(StringDecoder.decode(new byte[]{}, ""))) {
                    int commaPos = bodyData.indexOf(',');
                    if (commaPos >= 0)
                        bodyData = bodyData.substring(commaPos + 1);
                }

                // Malformed Base64 makes android.util.Base64 throw IllegalArgumentException, which
                // the catch below absorbs.
                byte[] newData = Base64.decode(bodyData, Base64.DEFAULT);
                img = BitmapLoader.decodeSampledBitmap(newData);

                if (img != null) {
                    // Atomic write: temp file then rename
                    Files.createDirectories(cacheDir);
                    // The check rejects a cache path that exists but is not a real directory,
                    // including a symlink.
                    if (!Files.isDirectory(cacheDir, LinkOption.NOFOLLOW_LINKS))
                        throw new IOException(StringDecoder.decode(new byte[]{}, ""));
                    java.nio.file.Path tempFile = Files.createTempFile(
                            cacheDir,
                            StringDecoder.decode(new byte[]{}, ""),
                            StringDecoder.decode(new byte[]{}, ""));
                    try {
                        Files.write(tempFile, newData);
                        // The atomic rename means a reader sees either the old file or the
                        // complete new one. After a successful move the finally clause finds no
                        // temp file; after a failed one it removes the leftover.
                        Files.move(tempFile, localFile,
                                StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        Files.deleteIfExists(tempFile);
                    }
                }
            }

        } catch (Exception ignored) {
            // Failures are only logged at debug level; the result is still posted below.
            Log.d(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""));
        }

        // A null bitmap is not cached but is still posted, so the receiver learns that loading
        // ended.
        if (img != null)
            BitmapLoader.bitmapCache.put(cacheKey, img);
        BitmapLoader.mainHandler.post(new MediaTask(cacheKey, img, (byte) 1));
    }
}
