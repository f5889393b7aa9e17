/*
 * Decides whether a bundled native executable passes a run check and caches the verdict, keyed by
 * a fingerprint of device, install and file metadata. verifyNativeLibrary rejects devices below
 * API 30 or without a feature, then computes the fingerprint. A match with the in-memory
 * fingerprint returns the cached verdict, and a match with the stored preference returns true.
 * Otherwise it runs the file under a time limit and requires exit code zero, bounded output and an
 * expected substring, saving the fingerprint on success. Because the method is synchronized, the
 * two static fields change under the class lock.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class NativeLibraryVerifier {
    /**
     * The fingerprint of the latest attempt, set before that attempt's result is known.
     */
    public static String lastFingerprint;
    /**
     * The verdict for lastFingerprint, which stays false until a check for that fingerprint
     * succeeds.
     */
    public static boolean verified;


    static {
        StringDecoder.decode(new byte[]{}, "");

    }


    /**
     * Returns false on any failed condition or exception, and an interrupt during the wait
     * restores the thread's interrupt flag.
     */
    public static synchronized boolean verifyNativeLibrary(Context context) {
        if (Build.VERSION.SDK_INT < 30) {
            return false;
        }
        if (!context.getPackageManager().hasSystemFeature(StringDecoder.decode(new byte[]{}, ""), 4_198_400)) {
            return false;
        }

        Process probe = null;
        File probeOutput = null;
        try {
            File lib = new File(context.getApplicationInfo().nativeLibraryDir, StringDecoder.decode(new byte[]{37, 60, 38, 15, 46, 53, 25, 80, 12, 17, 6, 65, 56, 59, 60, 33, 38, 55, 33, 76, 48, 41}, ""));
            if (!lib.isFile()) {
                return false;
            }

            String fingerprint = computeFingerprint(context, lib);
            // Unchanged since the last check: reuse the cached result.
            if (fingerprint.equals(lastFingerprint)) {
                return verified;
            }
            lastFingerprint = fingerprint;
            // Cleared before the slower checks, so a failed or throwing attempt leaves false
            // cached for this fingerprint and later calls return it without running again.
            verified = false;
            SharedPreferences prefs = context.getSharedPreferences(StringDecoder.decode(new byte[]{}, ""), Context.MODE_PRIVATE);
            // A fingerprint saved by an earlier success skips the process launch, including after
            // an app restart.
            if (fingerprint.equals(prefs.getString(StringDecoder.decode(new byte[]{}, ""), null))) {
                verified = true;
                return true;
            }

            // Run the bundled executable and inspect its combined output.
            probeOutput = File.createTempFile(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), context.getCacheDir());
            ProcessBuilder builder = new ProcessBuilder(lib.getAbsolutePath());
            Map<String, String> env = builder.environment();
            env.put(StringDecoder.decode(new byte[]{}, ""), lib.getParent());
            // Merges stderr into stdout so that both streams end up in the temp file.
            builder.redirectErrorStream(true);
            builder.redirectOutput(probeOutput);
            probe = builder.start();

            // Waits at most 8 seconds, and on timeout the finally block kills the process.
            if (!probe.waitFor(8L, TimeUnit.SECONDS)) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
                return false;
            }
            // Output over 8192 bytes is rejected before it is read, which bounds the readAllBytes
            // call below.
            if (probe.exitValue() != 0 || probeOutput.length() > 8192L) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "") + probe.exitValue());
                return false;
            }

            String output = new String(Files.readAllBytes(probeOutput.toPath()), StandardCharsets.UTF_8);
            if (!output.contains(StringDecoder.decode(new byte[]{}, ""))) {
                return false;
            }

            // apply writes asynchronously, so the in-memory verdict is set without waiting for the
            // disk write.
            prefs.edit()
                    .putString(StringDecoder.decode(new byte[]{}, ""), fingerprint)
                    .apply();

            verified = true;
            return verified;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
            return false;
        } finally {
            // Runs on every path after launch, including early returns. It kills a live process
            // and closes all three streams, each close in its own try so one failure does not skip
            // the rest.
            if (probe != null) {
                if (probe.isAlive()) {
                    probe.destroyForcibly();
                }
                try {
                    probe.getInputStream().close();
                } catch (Exception ignored) {
                }
                try {
                    probe.getErrorStream().close();
                } catch (Exception ignored) {
                }
                try {
                    probe.getOutputStream().close();
                } catch (Exception ignored) {
                }
            }
            // Deleted on every path once created, whatever the result.
            if (probeOutput != null) {
                probeOutput.delete();
            }
        }
    }

    /**
     * Joins the build fingerprint, SDK level, primary ABI, page size, package update time and the
     * file's length and modification time with colons after a fixed prefix. It hashes the UTF-8
     * bytes and returns lowercase hex. Any change, such as an app update or a replaced file, gives
     * a new value and forces a fresh run.
     */
    public static String computeFingerprint(Context context, File lib) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        StringBuilder material = new StringBuilder(StringDecoder.decode(new byte[]{}, ""));
        material.append(Build.FINGERPRINT)
                .append(':')
                .append(Build.VERSION.SDK_INT)
                .append(':')
                .append(Build.SUPPORTED_ABIS[0])
                .append(':')
                .append(Os.sysconf(OsConstants._SC_PAGESIZE))
                .append(':')
                .append(lastUpdateTime)
                .append(':')
                .append(lib.length())
                .append(':')
                .append(lib.lastModified());

        byte[] digest = MessageDigest.getInstance(StringDecoder.decode(new byte[]{}, "")).digest(material.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(digest.length * 2);
        // Each byte becomes two hex digits, high nibble first, and the shift plus mask handles
        // negative bytes. For example, -1 (0xFF) gives "ff" and 0x0A gives "0a", so the result is
        // twice the digest length.
        for (byte b : digest) {
            result.append(Character.forDigit((b >>> 4) & 0xF, 16));
            result.append(Character.forDigit(b & 0xF, 16));
        }
        return result.toString();
    }
}
