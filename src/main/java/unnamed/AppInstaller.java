/*
 * Keeps a per-VM cache of the guest's app list and reads it over GuestControl only after
 * checkGuestRunning passes, meaning the runtime process is alive, its active name is that VM and
 * the guest side is running and connected. loadApps serves the cache in appLists and falls back to
 * reloadApps, which fills it. cleanup drops an entry so that the next loadApps reads again.
 * launchApp uses the same check before its request. The other static helpers build a VM's
 * diagnostics text and ZIP entries, find a system emoji font provider and wrap resource and
 * permission calls. Instances receive an emoji font's load outcome through onLoaded and onFailed.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.ColorStateList;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.provider.FontRequest;
import androidx.emoji2.text.MetadataRepo;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.apps.GuestControl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The guest's apps seen from the host: checks that the guest of a VM takes a package, its app list (cached per VM),
 * and small resource helpers. As an object it is the callback of a loading emoji font.
 */
public abstract class AppInstaller {
    /** Guards {@link #sharedExecutor}, the pool shared by the lists that diff in the background. */
    public static final Object LOCK = new Object();
    /**
     * Starts null and nothing in this class assigns it.
     */
    public static ExecutorService sharedExecutor;

    /**
     * Keyed by VM id. The synchronized wrapper makes each single get, put or remove atomic, but
     * the get-then-reload in loadApps is two steps, so two concurrent callers can each reload and
     * the later put replaces the earlier list.
     */
    private static final Map<String, ArrayList<RecordEntry>> appLists = Collections.synchronizedMap(new HashMap<>());

    public abstract void onLoaded(MetadataRepo repo);

    public abstract void onFailed(Throwable error);

    /**
     * Final, so every error reported through this method reaches the subclass's onFailed.
     */
    public final void reportError(Throwable error) {
        onFailed(error);
    }

    /** The guest of this VM must run and be connected before it takes a package or a request. */
    public static void checkGuestRunning(Context context, String vmId) throws ControlException {
        RuntimeManager runtime = RuntimeManager.getInstance(context);
        // All four conditions must hold. The id is compared with the runtime's active name, so a
        // request for any other VM fails even while some guest is up. When the process is alive, a
        // null vmId throws NullPointerException at equals.
        if (!runtime.isProcessAlive() || !vmId.equals(runtime.getActiveName()) || !GuestControl.running
                || !GuestControl.connected) {
            throw new ControlException("guest of " + vmId + " not running");
        }
    }

    /** After an install the VM's app list is read again. */
    public static void cleanup(Context context, String vmId) {
        // Only the cache entry is removed, so a caller that still holds the old list keeps it
        // unchanged.
        appLists.remove(vmId);
    }

    /** The guest's apps of the VM, from the cache when it was read before. */
    public static ArrayList<RecordEntry> loadApps(MainActivity activity, String vmId) throws JSONException, ControlException {
        ArrayList<RecordEntry> cached = appLists.get(vmId);
        // A cached empty list counts as a hit. Only a missing entry leads to reloadApps, which can
        // also throw ControlException when the guest is not running.
        return cached != null ? cached : reloadApps(activity, vmId);
    }

    /** Reads the guest's apps of the VM again. */
    public static ArrayList<RecordEntry> reloadApps(MainActivity activity, String vmId) throws JSONException, ControlException {
        // Checked first, so a stopped guest fails fast and the cache keeps any older entry for the
        // VM.
        checkGuestRunning(activity, vmId);
        JSONObject response = GuestControl.request(new JSONObject()
                .put(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "")), -1, 10000);
        // A reply without the array throws JSONException before the cache is touched.
        JSONArray apps = response.getJSONArray(StringDecoder.decode(new byte[]{}, ""));
        ArrayList<RecordEntry> list = new ArrayList<>();
        // Each element becomes a RecordEntry in reply order. A non-object element throws
        // JSONException, and then nothing is cached.
        for (int index = 0; index < apps.length(); index++) {
            list.add(new RecordEntry(apps.getJSONObject(index)));
        }
        // Replaces any older list for the VM, so later loadApps calls return this same instance
        // until cleanup.
        appLists.put(vmId, list);
        return list;
    }

    /** The guest's apps of the VM as last read, or null. */
    public static List<RecordEntry> cachedApps(String vmId) {
        // No guest check and no reload. Callers get the cached list itself, not a copy.
        return appLists.get(vmId);
    }

    public static ColorStateList getColorStateList(Context context, int id) {
        return AppCompatResources.getColorStateList(context, id);
    }

    public static boolean checkPermission(Context context, String permission) {
        // True only for PERMISSION_GRANTED. getPermissionState returns the raw value instead.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The system's downloadable emoji font provider, or null when the device has none. */
    public static ProviderHandle findFontProvider(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> providers = packageManager.queryIntentContentProviders(
                new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0);
        for (ResolveInfo info : providers) {
            ProviderInfo provider = info.providerInfo;
            // Skips entries that have no provider info or application info, and providers whose
            // app lacks FLAG_SYSTEM, so only system providers are used.
            if (provider == null || provider.applicationInfo == null
                    || (provider.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) {
                continue;
            }
            try {
                // The package's signing certificates form the FontRequest's single certificate
                // set, which the font loader checks the provider against.
                Signature[] signatures = packageManager.getPackageInfo(provider.packageName,
                        PackageManager.GET_SIGNATURES).signatures;
                List<byte[]> certificates = new ArrayList<>();
                for (Signature signature : signatures) {
                    certificates.add(signature.toByteArray());
                }
                FontRequest request = new FontRequest(provider.authority, provider.packageName,
                        "emojicompat-emoji-font", Collections.singletonList(certificates));
                // Returns on the first qualifying provider, so later matches are never considered.
                return new ProviderHandle(new FontRequestLoader(context, request));
            } catch (PackageManager.NameNotFoundException exception) {
                // If the package cannot be found between the query and this lookup, the search
                // ends with null instead of moving on to the next provider.
                return null;
            }
        }
        return null;
    }

    /** A permission's state for the app: 0 when granted. */
    public static int getPermissionState(Context context, String permission) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1.
        return context.checkSelfPermission(permission);
    }

    /** A start check the user must act on before the VM starts; the others are recommendations. */
    public static boolean isActionRequired(CheckItem item) {
        return item.state == CheckState.ACTION;
    }

    public static android.content.res.TypedArray obtainStyledAttributes(Context context, android.util.AttributeSet set,
            int[] attrs, int defStyleAttr, int defStyleRes) {
        return context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes);
    }

    /** Opens a second app of the guest on the display of the running VM. */
    public static void launchApp(Context context, String vmId, String appId) throws JSONException, ControlException {
        // The same running check as reloadApps. The request carries appId as one field, and its
        // reply is discarded.
        checkGuestRunning(context, vmId);
        GuestControl.request(new JSONObject()
                .put(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""))
                .put(StringDecoder.decode(new byte[]{}, ""), appId), -1, 10000);
    }

    /** The diagnostics text of a VM: the device, the app's runtime state and the runtime log. */
    public static String buildDiagnostics(Context context, String vmName) {
        StringBuilder out = new StringBuilder();
        // Sections are appended in a fixed order: five system-info tasks for modes 0 through 4, a
        // dispatcher task, the VM and runtime fields, then the log.
        for (byte mode = 0; mode <= 4; mode++) {
            FeatureFlags.appendTask(out, StringDecoder.decode(new byte[]{}, ""), new SystemInfoTask(context, out, mode));
        }
        FeatureFlags.appendTask(out, StringDecoder.decode(new byte[]{}, ""), new TaskDispatcher(out, (byte) 15));
        RuntimeManager runtime = RuntimeManager.getInstance(context);
        // A null vmName skips the repository lookup, and its description is appended as null.
        DeviceProfile vm = vmName == null ? null : VmRepository.getInstance(context).getVm(vmName);
        FeatureFlags.append(out, StringDecoder.decode(new byte[]{}, ""), vm == null ? null : VmListPage.describeVm(vm));
        FeatureFlags.append(out, StringDecoder.decode(new byte[]{}, ""), runtime.getActiveName());
        FeatureFlags.append(out, StringDecoder.decode(new byte[]{}, ""), runtime.isProcessAlive());
        FeatureFlags.append(out, StringDecoder.decode(new byte[]{}, ""), runtime.busy);
        FeatureFlags.append(out, StringDecoder.decode(new byte[]{}, ""), GuestControl.running);
        // Holds the runtime's monitor while logBuffer is copied, so a writer that also
        // synchronizes on the runtime cannot interleave with the copy.
        synchronized (runtime) {
            out.append(runtime.logBuffer);
        }
        return out.toString();
    }

    /** The diagnostics text of a VM as a ZIP entry's bytes. */
    public static byte[] buildEntry(Context context, String vmName) {
        // UTF-8 keeps non-ASCII log text intact in the ZIP entry.
        return buildDiagnostics(context, vmName).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A VM's state file as it goes into the diagnostics ZIP. */
    public static byte[] wrapEntry(Context context, byte[] content) {
        // Returns the same array it receives.
        return content;
    }

    public static byte[] readBytes(java.io.File file) throws java.io.IOException {
        // Reads the whole file into memory, so a large file costs its full size in heap.
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    public static void addEntry(java.util.zip.ZipOutputStream zip, String name, byte[] content) throws java.io.IOException {
        // Opens, writes and closes one entry, which leaves the stream ready for the next entry.
        zip.putNextEntry(new java.util.zip.ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    public static void addFileEntry(Context context, java.io.File file, java.util.zip.ZipOutputStream zip) throws java.io.IOException {
        // The entry is named by the file's bare name. Two files with the same name from different
        // directories give a duplicate entry name, and ZipOutputStream throws ZipException.
        addEntry(zip, file.getName(), readBytes(file));
    }
}
