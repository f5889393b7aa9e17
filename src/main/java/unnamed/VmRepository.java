/*
 * Keeps a catalog of VM profiles, each stored as a JSON config in its own directory below the
 * app's files directory. It holds an in-memory LinkedHashMap keyed by id, a remembered id in
 * SharedPreferences and a LiveData list for observers. The catalog constructor loads and checks
 * each directory, migrates an older single-VM directory and fills in missing ports. saveVm is the
 * shared write path behind addVm, updateVm, setTimestamp and commitVm, and most writers end in
 * notifyChanged. Other constructors reuse the same fields as a list-item view binding or as
 * drawable id tables for getTintForDrawable.
 */
package unnamed;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.graphics.ColorUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.hardware.clipboard.HostClipboardManager;
import com.dalbelix.app.x86_64.R;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * VmRepository — depending on the constructor used, an instance is the VM
 * catalog (one directory per VM below the app's files directory), a view
 * binding for a VM list item, or a set of drawable id tables used for tinting.
 * The fields hold different types in each of these roles.
 */
public final class VmRepository {

    /** Process-wide catalog instance. */
    public static VmRepository instance;

    /** Catalog: app context. Binding: root layout. Tint tables: drawable ids. */
    public final Object context;

    /** Catalog: VM root directory. Binding: guide button. Tint tables: drawable ids. */
    public final Object vmsDir;

    /** Catalog: preferences. Binding: number text. Tint tables: drawable ids. */
    public final Object prefs;

    /** Catalog: VMs by id. Binding: status text. Tint tables: drawable ids. */
    public final Object vmMap;

    /** Catalog: observable VM list. Binding: summary text. Tint tables: drawable ids. */
    public final Object vmListLive;

    /** Catalog: selected VM id. Binding: title text. Tint tables: drawable ids. */
    public Object selectedId;

    /**
     * Load the VM catalog from disk.
     *
     * @param context Android context
     */
    public VmRepository(android.content.Context context) {
        // A LinkedHashMap keeps insertion order, so entries stay in directory-listing order until
        // listVms sorts copies of them.
        vmMap = new LinkedHashMap<String, DeviceProfile>();
        vmListLive = new androidx.lifecycle.MutableLiveData();
        this.context = context;
        // The root directory below getFilesDir(); every VM lives in a child directory named after
        // its id.
        vmsDir = new File(context.getFilesDir(), StringDecoder.decode(new byte[] {}, ""));
        prefs = context.getSharedPreferences(StringDecoder.decode(new byte[] {}, ""),
                android.content.Context.MODE_PRIVATE);
        try {
            // Creating the directory first means a missing root is not an error. A root that turns
            // out to be a symbolic link is then refused, so the catalog never reads through a
            // link.
            java.nio.file.Files.createDirectories(((File) vmsDir).toPath());
            if (java.nio.file.Files.isSymbolicLink(((File) vmsDir).toPath()))
                throw new java.io.IOException(StringDecoder.decode(new byte[] {}, ""));
            // listFiles returns null on an I/O error or when the path is not a directory. That is
            // turned into an IOException, and the outer catch makes construction fail.
            File[] entries = ((File) vmsDir).listFiles();
            if (entries == null)
                throw new java.io.IOException(StringDecoder.decode(new byte[] {}, ""));
            for (File entry : entries) {
                // Entries whose name does not match the id pattern, or that are symbolic links,
                // are skipped without being logged.
                if (!entry.getName().matches(StringDecoder.decode(new byte[] {}, ""))
                        || java.nio.file.Files.isSymbolicLink(entry.toPath()))
                    continue;
                // AtomicFile reads the config through its own backup handling, so leftovers of an
                // interrupted startWrite/finishWrite do not yield a half-written file.
                android.util.AtomicFile file = new android.util.AtomicFile(
                        new File(entry, StringDecoder.decode(new byte[] {}, "")));
                try {
                    // Checks three paths, built from one base name with each suffix appended. Any
                    // that exists must be a regular file of at most 262144 bytes (256 KiB), or the
                    // whole entry is rejected before anything is read.
                    for (String name : new String[] { "", StringDecoder.decode(new byte[] {}, ""),
                            StringDecoder.decode(new byte[] {}, "") }) {
                        java.nio.file.Path p = new File(entry, StringDecoder.decode(new byte[] {}, "") + name).toPath();
                        // NOFOLLOW_LINKS makes a link count as existing; it then fails the
                        // regular-file test.
                        if (java.nio.file.Files.exists(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                                && (!java.nio.file.Files.isRegularFile(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                                        || java.nio.file.Files.size(p) > 262144L))
                            throw new java.io.IOException(StringDecoder.decode(new byte[] {}, ""));
                    }
                    // The bytes actually read are bounded again, separately from the size check
                    // above, so a file that changed after that check still cannot exceed 256 KiB.
                    byte[] bytes = file.readFully();
                    if (bytes.length > 262144)
                        throw new java.io.IOException(StringDecoder.decode(new byte[] {}, ""));
                    DeviceProfile profile = DeviceProfile
                            .fromJson(new org.json.JSONObject(new String(bytes, java.nio.charset.StandardCharsets.UTF_8)));
                    // The id stored inside the JSON must equal the directory name. A copied or
                    // renamed directory therefore cannot register under a different id.
                    if (!profile.userId.equals(entry.getName()))
                        throw new java.io.IOException(StringDecoder.decode(new byte[] {}, ""));
                    ((LinkedHashMap<String, DeviceProfile>) vmMap).put(profile.userId, profile);
                } catch (Exception error) {
                    // A failure on one entry is logged and only that VM is left out; the rest of
                    // the catalog still loads.
                    android.util.Log.e(StringDecoder.decode(new byte[] {}, ""),
                            StringDecoder.decode(new byte[] {}, "") + entry.getName(), error);
                }
            }
            // Migration runs after loading, so it can see whether a profile with the legacy id is
            // already in the map.
            migrateLegacyVms();
            // Iterates over a snapshot of the values, because saveVm writes into vmMap during the
            // loop.
            for (DeviceProfile profile : new ArrayList<>(((LinkedHashMap<String, DeviceProfile>) vmMap).values())) {
                // A group of 0 means no port yet. Only those profiles are saved again here, and
                // saveVm allocates and persists a port for them.
                if (profile.group != 0)
                    continue;
                try {
                    // A copy is passed because saveVm sets group on the object it receives. The
                    // map entry is then replaced by saveVm's own copy.
                    saveVm(profile.copy());
                } catch (Exception error) {
                    // If the fill-in fails, the loaded profile stays in the map with group 0.
                    android.util.Log.e(StringDecoder.decode(new byte[] {}, ""),
                            StringDecoder.decode(new byte[] {}, "") + profile.userId, error);
                }
            }
            // Publishes the initial list so observers see the loaded catalog.
            notifyChanged();
        } catch (Exception error) {
            // Any failure while loading or migrating aborts the constructor. getInstance then
            // leaves instance null, so the next call tries again.
            throw new IllegalStateException(StringDecoder.decode(new byte[] {}, ""), error);
        }
    }

    /**
     * Set tint for drawable.
     *
     * @param drawable drawable to tint
     * @param color    tint color
     * @param mode     blend mode, or null for the default mode
     */
    public static void tintDrawable(Drawable drawable, int color, PorterDuff.Mode mode) {
        // mutate() gives this drawable its own state, so the color filter does not reach other
        // drawables built from the same resource. A null mode falls back to SRC_IN.
        drawable.mutate()
                .setColorFilter(
                        ResourceManagerInternal.getPorterDuffColorFilter(color, (mode != null) ? mode : PorterDuff.Mode.SRC_IN));
    }

    /**
     * Returns whether the array contains the value.
     *
     * @param a values to search
     * @param b value to find
     * @return boolean result
     */
    public static boolean contains(int[] a, int b) {
        // A linear scan; an empty array always yields false.
        for (int id : a) {
            if (id == b)
                return true;
        }
        return false;
    }

    /** Perform create default button tint operation. */
    public static ColorStateList createButtonTint(Context context, int defaultValue) {
        // ColorStateList uses the first state set that matches, so the order of these four entries
        // matters. Entries two and three paint the highlight over defaultValue. Example: with
        // defaultValue TRANSPARENT (the borderless case), compositing onto a fully transparent
        // background returns the highlight color unchanged.
        int disabled = ThemeAttrs.resolveColor(context, R.attr.colorControlHighlight);
        return new ColorStateList(
                new int[][] {
                        ThemeAttrs.stateSetA,
                        ThemeAttrs.stateSetB,
                        ThemeAttrs.stateSetC,
                        ThemeAttrs.stateSetD
                },
                new int[] {
                        ThemeAttrs.resolveColorAttr(context, R.attr.colorButtonNormal),
                        ColorUtils.compositeColors(disabled, defaultValue),
                        ColorUtils.compositeColors(disabled, defaultValue),
                        defaultValue
                });
    }

    /** Perform create layer rating drawable operation. */
    public static LayerDrawable createRatingDrawable(ResourceManagerInternal dp,
                                                     Context context, int width) {
        // width is a dimension resource id, turned into pixels and used for both sides of each
        // square star tile.
        int widthPx = context.getResources()
                .getDimensionPixelSize(width);
        Drawable starFilled = dp.getDrawable(context, R.drawable.abc_star_black_48dp);
        Drawable starHalf = dp.getDrawable(context, R.drawable.abc_star_half_black_48dp);
        BitmapDrawable bitmap;
        BitmapDrawable progress;
        // The filled star is reused as-is only when it is already a BitmapDrawable of exactly
        // widthPx by widthPx. Otherwise it is drawn into a new ARGB_8888 bitmap of that size.
        if (starFilled instanceof BitmapDrawable
                && starFilled.getIntrinsicWidth() == widthPx
                && starFilled.getIntrinsicHeight() == widthPx) {
            // Layers 0 and 2 share one Bitmap but are separate BitmapDrawables, so the tile mode
            // set below affects only layer 2.
            progress = (BitmapDrawable) starFilled;
            bitmap = new BitmapDrawable(progress.getBitmap());
        } else {
            Bitmap tileBitmap = Bitmap.createBitmap(widthPx, widthPx,
                    Bitmap.Config.ARGB_8888);
            Canvas tileCanvas = new Canvas(tileBitmap);
            starFilled.setBounds(0, 0, widthPx, widthPx);
            starFilled.draw(tileCanvas);
            progress = new BitmapDrawable(tileBitmap);
            bitmap = new BitmapDrawable(tileBitmap);
        }
        // Only the layer that becomes android.R.id.progress repeats horizontally; the other two
        // layers draw a single tile.
        bitmap.setTileModeX(Shader.TileMode.REPEAT);
        BitmapDrawable primary;
        // The half star gets the same reuse-or-rasterize treatment, and it becomes the secondary
        // progress layer.
        if (starHalf instanceof BitmapDrawable
                && starHalf.getIntrinsicWidth() == widthPx
                && starHalf.getIntrinsicHeight() == widthPx) {
            primary = (BitmapDrawable) starHalf;
        } else {
            Bitmap tileBitmap = Bitmap.createBitmap(widthPx, widthPx,
                    Bitmap.Config.ARGB_8888);
            Canvas tileCanvas = new Canvas(tileBitmap);
            starHalf.setBounds(0, 0, widthPx, widthPx);
            starHalf.draw(tileCanvas);
            primary = new BitmapDrawable(tileBitmap);
        }
        // Layer order is progress, primary, bitmap. The ids set below tag them as background,
        // secondary progress and progress, which is how a progress bar finds each layer.
        LayerDrawable ratingDrawable = new LayerDrawable(
                new Drawable[] { progress, primary, bitmap });
        ratingDrawable.setId(0, android.R.id.background);
        ratingDrawable.setId(1, android.R.id.secondaryProgress);
        ratingDrawable.setId(2, android.R.id.progress);
        return ratingDrawable;
    }

    /**
     * Obtain singleton instance.
     *
     * @param appContext Android application context
     * @return result
     */
    public static synchronized VmRepository getInstance(
            android.content.Context appContext) {
        // Lazy creation under the class lock. Passing the application context keeps the
        // process-wide catalog from holding on to an Activity.
        if (instance == null)
            instance = new VmRepository(appContext.getApplicationContext());
        return instance;
    }

    /** Profile that can be added without exceeding the VM limit. */
    public synchronized DeviceProfile createDefaultVm(MainActivity activity) {
        // Candidate numbers start at the VM count plus one and go up until the formatted name
        // matches no existing display name. Example: with two VMs, where one is already named with
        // number 3, the loop tries 3 and then returns the name with 4.
        int number = ((LinkedHashMap<String, DeviceProfile>) vmMap).size() + 1;
        while (true) {
            String name = AppResources.sAppContext.getString(R.string.vm_default_name, number++);
            boolean duplicate = false;
            for (DeviceProfile profile : ((LinkedHashMap<String, DeviceProfile>) vmMap).values()) {
                if (profile.displayName.equals(name))
                    duplicate = true;
            }
            // The result comes from buildVm, so it is null when the catalog is full.
            if (!duplicate)
                return buildVm(activity, name);
        }
    }

    /** Build a new VM profile with a free id and port, or null when none is left. */
    public DeviceProfile buildVm(MainActivity activity, String name) {
        // At most 128 VMs. Here the limit is reported and null is returned instead of throwing.
        if (((LinkedHashMap<String, DeviceProfile>) vmMap).size() >= 128) {
            ErrorReporter.reportError(StringDecoder.decode(new byte[] {}, ""));
            return null;
        }
        // The id is the smallest positive integer with no existing directory. Example: with
        // directories 1 and 2 present and 3 absent, the id is "3". Once a VM's directory is
        // deleted, its number can be reused.
        int suffix = 1;
        while (getVmDir(Integer.toString(suffix)).exists()) {
            if (++suffix >= 1_000_000_000) {
                ErrorReporter.reportError(StringDecoder.decode(new byte[] {}, ""));
                return null;
            }
        }
        // buildVm writes nothing to disk or to the map; the returned profile only enters the
        // catalog when the caller saves or adds it.
        DeviceProfile profile = new DeviceProfile(Integer.toString(suffix), name);
        // allocatePort can return 0. saveVm then tries again, because it allocates whenever group
        // is 0.
        profile.group = allocatePort();
        // lockFlag is 1 when the activity is in landscape at build time, otherwise 0.
        profile.lockFlag = (activity.getResources()
                .getConfiguration().orientation ==
                android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                        ? 1
                        : 0;
        return profile;
    }

    /** Delete a VM directory and drop the VM from the catalog. */
    public void deleteVm(String id) throws IOException {
        // Deletion runs under the lease from DocumentsHelper. try-with-resources releases it even
        // when deletion throws.
        try (LockHandle lease = DocumentsHelper.acquireSharedLease(id)) {
            // The directory is deleted before the map entry is removed, so if deletion throws, the
            // VM stays in the catalog.
            AppResources.deleteRecursively(getVmDir(id).toPath());
            synchronized (this) {
                ((LinkedHashMap<String, DeviceProfile>) vmMap).remove(id);
                if (id.equals(selectedId))
                    selectedId = null;
                try {
                    // If the remembered id no longer names a VM, it is replaced by getSelectedVm's
                    // fallback, the first profile in listVms order. When the catalog is now empty,
                    // the key is removed instead.
                    if (!((LinkedHashMap<String, DeviceProfile>) vmMap).containsKey(
                            ((SharedPreferences) prefs).getString(StringDecoder.decode(new byte[] {}, ""), ""))) {
                        DeviceProfile fallback = getSelectedVm();
                        SharedPreferences.Editor editor = ((SharedPreferences) prefs).edit();
                        if (fallback == null) {
                            editor.remove(StringDecoder.decode(new byte[] {}, ""));
                        } else {
                            editor.putString(StringDecoder.decode(new byte[] {}, ""), fallback.userId);
                        }
                        // commit() writes synchronously. A false result becomes an
                        // IllegalStateException, but the finally block still notifies.
                        if (!editor.commit())
                            throw new IllegalStateException(StringDecoder.decode(new byte[] {}, ""));
                    }
                } finally {
                    // Observers are notified even when the preference update fails, since the VM
                    // has already left the map.
                    notifyChanged();
                }
            }
        }
    }

    /** Move a VM directory from the older single-VM layout into the catalog. */
    public void migrateLegacyVms() throws IOException, org.json.JSONException {
        // In the catalog role the context field holds the application Context.
        android.content.Context c = (android.content.Context) context;
        java.nio.file.Path legacy = new File(c.getFilesDir(),
                StringDecoder.decode(new byte[] {}, "")).toPath();
        // Nothing is migrated unless the legacy path is a real directory; a link there counts as
        // absent.
        if (!java.nio.file.Files.isDirectory(legacy, java.nio.file.LinkOption.NOFOLLOW_LINKS))
            return;
        // A profile already loaded under the legacy id, such as one saved by an earlier run before
        // the move, is reused rather than rebuilt.
        DeviceProfile profile = ((LinkedHashMap<String, DeviceProfile>) vmMap)
                .get(StringDecoder.decode(new byte[] {}, ""));
        if (profile == null) {
            // Reading the static field makes sure the class is initialized.
            Object defaults = DeviceProfile.defaults;
            // A fresh profile gets the default name with number 1, then takes its display values
            // from DisplayProfile and a tier of 2.
            profile = new DeviceProfile(
                    StringDecoder.decode(new byte[] {}, ""),
                    AppResources.sAppContext.getString(R.string.vm_default_name, 1));
            DisplayProfile display = DisplayProfile.fromPreferences(c);
            profile.smallestWidth = display.mode;
            profile.lockFlag = display.lockFlag;
            profile.screenWidth = display.width;
            profile.screenHeight = display.height;
            profile.densityDpi = display.dpi;
            profile.refreshRate = display.fps;
            profile.tier = 2;
            String sessionId = c.getSharedPreferences(StringDecoder.decode(new byte[] {}, ""),
                    android.content.Context.MODE_PRIVATE)
                    .getString(StringDecoder.decode(new byte[] {}, ""), null);
            // The older session id is kept only when it matches the pattern, and it is stored with
            // a prefix joined in front of it.
            if (sessionId != null && sessionId.matches(StringDecoder.decode(new byte[] {}, "")))
                profile.sessionId = StringDecoder.decode(new byte[] {}, "").concat(sessionId);
            String token = c.getSharedPreferences(StringDecoder.decode(new byte[] {}, ""),
                    android.content.Context.MODE_PRIVATE)
                    .getString(StringDecoder.decode(new byte[] {}, ""), null);
            // The older token is copied only when it matches its pattern; otherwise the profile
            // keeps its own value.
            if (token != null && token.matches(StringDecoder.decode(new byte[] {}, "")))
                profile.token = token;
            // Reading the static field makes sure the class is initialized.
            Handler handler = HostClipboardManager.handler;
            // The clipboard preference defaults to true. Only an explicit false clears enabled bit
            // 3.
            boolean clipboard = c.getSharedPreferences(StringDecoder.decode(new byte[] {}, ""),
                    android.content.Context.MODE_PRIVATE)
                    .getBoolean(StringDecoder.decode(new byte[] {}, ""), true);
            if (!clipboard)
                profile.setEnabledBit(3, false);
            // Saving before the move creates the VM directory and catalog entry that the move
            // target lies inside.
            saveVm(profile);
        }
        java.nio.file.Path target = getConfigFile(
                StringDecoder.decode(new byte[] {}, "")).toPath();
        // Nothing is overwritten: an existing target, even a link, is reported and the legacy
        // directory stays where it is, so later runs try again.
        if (java.nio.file.Files.exists(target, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            ErrorReporter.reportError(
                    StringDecoder.decode(new byte[] {}, ""));
            return;
        }
        // ATOMIC_MOVE either moves the whole directory or throws. There is no copy fallback, and
        // any failure reaches the constructor.
        java.nio.file.Files.move(legacy, target,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        // Makes the migrated VM the remembered one.
        saveVmOrder(StringDecoder.decode(new byte[] {}, ""));
        android.util.Log.i(StringDecoder.decode(new byte[] {}, ""), StringDecoder.decode(new byte[] {}, ""));
    }

    /** Allocate a free loopback port that no other VM uses, or 0. */
    public synchronized int allocatePort() {
        try {
            // Every VM's group is collected as in use, including 0 for VMs without a port.
            HashSet<Integer> used = new HashSet<>();
            for (DeviceProfile existing : ((LinkedHashMap<String, DeviceProfile>) vmMap).values())
                used.add(existing.group);
            // Up to 64 tries, each binding a loopback socket to port 0 so the system picks a free
            // port. The socket closes before returning, so only the number is kept.
            for (int attempt = 0; attempt < 64; attempt++) {
                try (ServerSocket socket = AppResources.createLoopbackServerSocket(0)) {
                    int port = socket.getLocalPort();
                    // A port is taken only if AppResources accepts it and no VM already uses it.
                    if (AppResources.isValidPort(port) && !used.contains(port))
                        return port;
                }
            }
            // After 64 rejected ports the failure is reported and 0 is returned, which saveVm and
            // buildVm read as "no port".
            ErrorReporter.reportError(
                    StringDecoder.decode(new byte[] {}, ""));
            return 0;
        } catch (Throwable error) {
            // Checked exceptions from socket creation propagate unchanged, even though this method
            // declares none.
            throw sneakyThrow(error);
        }
    }

    /** Write a VM's config atomically and update the catalog. */
    public synchronized void saveVm(DeviceProfile profile)
            throws IOException, org.json.JSONException {
        // The port is filled in before validate() runs, so validation sees the allocated value, or
        // 0 if none was found.
        if (profile.group == 0)
            profile.group = allocatePort();
        // Validation runs before anything touches the disk, so a rejected profile leaves no
        // directory or file behind.
        profile.validate();
        // Display names must be unique across ids, while a VM may keep its own name. Example:
        // saving id "2" named like id "1" throws, and saving "1" again with its unchanged name
        // passes.
        for (DeviceProfile existing : ((LinkedHashMap<String, DeviceProfile>) vmMap).values())
            if (!existing.userId.equals(profile.userId) &&
                    existing.displayName.equals(profile.displayName))
                throw new IllegalArgumentException(
                        StringDecoder.decode(new byte[] {}, ""));
        java.nio.file.Path directory = getVmDir(profile.userId).toPath();
        java.nio.file.Files.createDirectories(directory);
        // After createDirectories the path is checked again without following links, so a symbolic
        // link in its place is refused.
        if (!java.nio.file.Files.isDirectory(directory, java.nio.file.LinkOption.NOFOLLOW_LINKS))
            throw new IOException(StringDecoder.decode(new byte[] {}, ""));
        // startWrite/finishWrite replace the config as a whole; failWrite drops a partial write
        // and keeps the previous file.
        android.util.AtomicFile store = new android.util.AtomicFile(
                directory.resolve(StringDecoder.decode(new byte[] {}, "")).toFile());
        java.io.FileOutputStream stream = null;
        try {
            stream = store.startWrite();
            // The JSON is written indented by 2, with a suffix string appended, as UTF-8.
            stream.write(
                    (profile.toJson().toString(2) + StringDecoder.decode(new byte[] {}, ""))
                            .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            store.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null)
                store.failWrite(stream);
            // The original exception is rethrown and the map is left untouched, so the catalog
            // still matches what is on disk.
            throw error;
        }
        ((LinkedHashMap<String, DeviceProfile>) vmMap).put(profile.userId, profile.copy());
        notifyChanged();
    }

    /** Return a fixed entry inside an app-owned VM directory. */
    public File getConfigFile(String userId) {
        return new File(getVmDir(userId), StringDecoder.decode(new byte[] {}, ""));
    }

    /** Add VM enforcing catalog limits and uniqueness. */
    public synchronized void addVm(DeviceProfile profile)
            throws IOException, org.json.JSONException {
        // Same 128-VM limit as buildVm, but here it is enforced by throwing.
        if (((LinkedHashMap<String, DeviceProfile>) vmMap).size() >= 128)
            throw new IOException(StringDecoder.decode(new byte[] {}, ""));
        // Both the map and the disk are checked, so a directory the catalog skipped at load time
        // is never overwritten.
        if (((LinkedHashMap<String, DeviceProfile>) vmMap).containsKey(profile.userId)
                || getVmDir(profile.userId).exists())
            throw new IOException(StringDecoder.decode(new byte[] {}, ""));
        // Saves the profile, then remembers its id, which notifies observers again.
        saveVm(profile);
        saveVmOrder(profile.userId);
        profile.copy();
    }

    /** Save changes to an existing VM, keeping its stored timestamps. */
    public synchronized void updateVm(DeviceProfile profile)
            throws IOException, org.json.JSONException {
        // Only VMs already in the catalog can be updated; new ones go through addVm.
        DeviceProfile current = ((LinkedHashMap<String, DeviceProfile>) vmMap).get(profile.userId);
        if (current == null)
            throw new IllegalArgumentException(StringDecoder.decode(new byte[] {}, ""));
        // The caller's timestamps are ignored and the catalog's values are restored. Working on a
        // copy also keeps saveVm's port assignment off the caller's object.
        DeviceProfile committed = profile.copy();
        committed.updatedAt = current.updatedAt;
        committed.createdAt = current.createdAt;
        saveVm(committed);
    }

    /**
     * Get vm dir.
     *
     * @param uniqueId input value
     * @return result
     */
    public File getVmDir(String uniqueId) {
        // A null or non-matching id is reported and null is returned instead of a File.
        if (uniqueId == null || !uniqueId.matches(StringDecoder.decode(new byte[] {}, ""))) {
            ErrorReporter.reportInvalidInput(StringDecoder.decode(new byte[] {}, ""));
            return null;
        }
        // Valid ids map to a direct child of the VM root directory.
        return new File((File) vmsDir, uniqueId);
    }

    /** Set timestamp. */
    public synchronized void setTimestamp(String id, long ms)
            throws IOException, org.json.JSONException {
        // getVm returns a copy, so the map changes only through the saveVm call below.
        DeviceProfile profile = getVm(id);
        if (profile == null)
            throw new IllegalArgumentException(StringDecoder.decode(new byte[] {}, ""));
        profile.updatedAt = ms;
        saveVm(profile);
        // The VM whose timestamp was set also becomes the remembered one.
        saveVmOrder(id);
    }

    /** Set selected id state and notify observers. */
    public synchronized void setSelectedId(String id) {
        // Setting the same id again, including null to null, does nothing and sends no
        // notification.
        if (Objects.equals(selectedId, id))
            return;
        // null is allowed and clears the selection; any other id must be in the catalog.
        if (id != null && !((LinkedHashMap<String, DeviceProfile>) vmMap).containsKey(id))
            throw new IllegalArgumentException(StringDecoder.decode(new byte[] {}, ""));
        selectedId = id;
        notifyChanged();
    }

    /** Perform create VM operation. */
    public synchronized DeviceProfile createVm(String name)
            throws android.system.ErrnoException, IOException, org.json.JSONException {
        // Uses the same limit and smallest-free-number search as buildVm, but throws instead of
        // returning null.
        if (((LinkedHashMap<String, DeviceProfile>) vmMap).size() >= 128)
            throw new IOException(StringDecoder.decode(new byte[] {}, ""));
        int suffix = 1;
        while (getVmDir(Integer.toString(suffix)).exists()) {
            if (++suffix >= 1_000_000_000)
                throw new IOException(StringDecoder.decode(new byte[] {}, ""));
        }
        DeviceProfile profile = new DeviceProfile(
                Integer.toString(suffix), name);
        profile.validate();
        java.nio.file.Path dir = getVmDir(profile.userId).toPath();
        // createDirectory, unlike createDirectories, fails if the directory already exists, so two
        // callers cannot claim the same id.
        java.nio.file.Files.createDirectory(dir);
        // Writes compact JSON plus a suffix in place and syncs the file descriptor before closing.
        try (java.io.FileOutputStream stream = new java.io.FileOutputStream(
                dir.resolve(StringDecoder.decode(new byte[] {}, "")).toFile())) {
            stream.write((profile.toJson().toString() + StringDecoder.decode(new byte[] {}, ""))
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            stream.getFD().sync();
        }
        // The parent directory is synced too, after the file itself.
        BundleInstaller.syncDirectory(dir);
        return profile;
    }

    /** Store the id in preferences and notify observers. */
    public synchronized void saveVmOrder(String id) {
        // Only ids that exist in the catalog can be remembered.
        if (!((LinkedHashMap<String, DeviceProfile>) vmMap).containsKey(id))
            throw new IllegalArgumentException(StringDecoder.decode(new byte[] {}, ""));
        // commit() is synchronous; a failed write throws and skips the notification.
        if (!((SharedPreferences) prefs).edit()
                .putString(StringDecoder.decode(new byte[] {}, ""), id).commit())
            throw new IllegalStateException(StringDecoder.decode(new byte[] {}, ""));
        notifyChanged();
    }

    /** List copies of all VMs, the selected and the stored one first. */
    public synchronized java.util.ArrayList<DeviceProfile> listVms() {
        // Callers get copies, so sorting or editing the list never changes the catalog.
        java.util.ArrayList<DeviceProfile> profiles = new java.util.ArrayList<>();
        for (DeviceProfile profile : ((LinkedHashMap<String, DeviceProfile>) vmMap).values())
            profiles.add(profile.copy());
        String selected = (String) selectedId;
        String order = ((SharedPreferences) prefs).getString(StringDecoder.decode(new byte[] {}, ""), "");
        // Sort keys apply in order: MatchRank against the selected id, MatchRank against the
        // remembered id, TimestampKey 3 with larger values first, then TimestampKey 4 ascending.
        // List.sort is stable, so full ties keep map order.
        profiles.sort(java.util.Comparator
                .comparing(new MatchRank(selected, (byte) 0))
                .thenComparing(new MatchRank(order, (byte) 1))
                .thenComparing(java.util.Comparator.comparingLong(new TimestampKey((byte) 3)).reversed())
                .thenComparingLong(new TimestampKey((byte) 4)));
        return profiles;
    }

    /** Return the VM whose id is stored in preferences, or the first listed one. */
    public synchronized DeviceProfile getSelectedVm() {
        // The remembered id wins when it still exists; it is returned as a copy.
        DeviceProfile selected = ((LinkedHashMap<String, DeviceProfile>) vmMap)
                .get(((SharedPreferences) prefs).getString(StringDecoder.decode(new byte[] {}, ""), ""));
        if (selected != null)
            return selected.copy();
        // Otherwise the first profile of listVms is returned, or null when the catalog is empty.
        java.util.ArrayList<DeviceProfile> profiles = listVms();
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    /**
     * Notify changed.
     */
    public void notifyChanged() {
        ((androidx.lifecycle.MutableLiveData) vmListLive).postValue(listVms());
        // postValue hands the list to the main thread later, so notifyChanged can run on any
        // thread. DocumentsHelper is told that its roots changed.
        DocumentsHelper.notifyRootsChanged((android.content.Context) context);
    }

    /**
     * Resolve resource id for get tint for drawable.
     *
     * @param context   Android context
     * @param drawableId input value
     * @return result
     */
    public ColorStateList getTintForDrawable(Context context,
                                             int drawableId) {
        // Checks run in order and the first match wins. Unknown ids fall through to null.
        if (drawableId == R.drawable.abc_edit_text_material)
            return AppInstaller.getColorStateList(context, R.color.abc_tint_edittext);
        if (drawableId == R.drawable.abc_switch_track_mtrl_alpha)
            return AppInstaller.getColorStateList(context, R.color.abc_tint_switch_track);
        if (drawableId == R.drawable.abc_switch_thumb_material) {
            // The switch thumb gets three entries: the state from stateSetA, the activated color
            // under stateSetE, and a last default entry under stateSetD.
            int[][] states = new int[3][];
            int[] colors = new int[3];
            ColorStateList thumbColor = ThemeAttrs.resolveColorStateList(
                    context, R.attr.colorSwitchThumbNormal);
            // A stateful theme list supplies both the stateSetA color and the default. Otherwise
            // each color is resolved from the attribute on its own.
            if (thumbColor != null && thumbColor.isStateful()) {
                states[0] = ThemeAttrs.stateSetA;
                colors[0] = thumbColor.getColorForState(states[0], 0);
                states[1] = ThemeAttrs.stateSetE;
                colors[1] = ThemeAttrs.resolveColor(context, R.attr.colorControlActivated);
                states[2] = ThemeAttrs.stateSetD;
                colors[2] = thumbColor.getDefaultColor();
            } else {
                states[0] = ThemeAttrs.stateSetA;
                colors[0] = ThemeAttrs.resolveColorAttr(context, R.attr.colorSwitchThumbNormal);
                states[1] = ThemeAttrs.stateSetE;
                colors[1] = ThemeAttrs.resolveColor(context, R.attr.colorControlActivated);
                states[2] = ThemeAttrs.stateSetD;
                colors[2] = ThemeAttrs.resolveColor(context, R.attr.colorSwitchThumbNormal);
            }
            return new ColorStateList(states, colors);
        }
        // All three button shapes share createButtonTint and differ only in base color:
        // colorButtonNormal, TRANSPARENT, or colorAccent.
        if (drawableId == R.drawable.abc_btn_default_mtrl_shape)
            return createButtonTint(context, ThemeAttrs.resolveColor(
                    context, R.attr.colorButtonNormal));
        if (drawableId == R.drawable.abc_btn_borderless_material)
            return createButtonTint(context, Color.TRANSPARENT);
        if (drawableId == R.drawable.abc_btn_colored_material)
            return createButtonTint(context, ThemeAttrs.resolveColor(
                    context, R.attr.colorAccent));
        if (drawableId == R.drawable.abc_spinner_mtrl_am_alpha ||
                drawableId == R.drawable.abc_spinner_textfield_background_material)
            return AppInstaller.getColorStateList(context, R.color.abc_tint_spinner);
        // These tables exist only on an instance built by the no-argument constructor; on a
        // catalog instance these casts throw ClassCastException. Only the vmsDir, vmListLive and
        // selectedId tables are consulted here.
        if (contains((int[]) vmsDir, drawableId))
            return ThemeAttrs.resolveColorStateList(context, R.attr.colorControlNormal);
        if (contains((int[]) vmListLive, drawableId))
            return AppInstaller.getColorStateList(context, R.color.abc_tint_default);
        if (contains((int[]) selectedId, drawableId))
            return AppInstaller.getColorStateList(context, R.color.abc_tint_btn_checkable);
        if (drawableId == R.drawable.abc_seekbar_thumb_material)
            return AppInstaller.getColorStateList(context, R.color.abc_tint_seek_thumb);
        return null;
    }

    /** Delete marker files of known VMs and remove directories of unknown ones. */
    public void cleanOrphanDirs() throws IOException {
        // The directory stream is closed by try-with-resources.
        try (DirectoryStream<Path> stream = java.nio.file.Files
                .newDirectoryStream(((File) vmsDir).toPath())) {
            for (Path directory : stream) {
                // Names not matching the id pattern, non-directories, links, and directories
                // without a regular marker file of at most 256 KiB are all left untouched.
                if (!directory.getFileName().toString()
                        .matches(StringDecoder.decode(new byte[] {}, ""))     ) continue;
                if (!java.nio.file.Files
                        .isDirectory(
                        directory,
                        java.nio.file.LinkOption.NOFOLLOW_LINKS)       ) continue;
                Path marker = directory
                        .resolve(StringDecoder.decode(new byte[] {}, ""));
                if (!java.nio.file.Files.isRegularFile(
                        marker,
                        java.nio.file.LinkOption.NOFOLLOW_LINKS) ||
                        java.nio.file.Files.size(marker)
                                > 262144L)
                    continue;
                boolean known;
                // The lock is held only for the membership check; file deletion runs outside it.
                synchronized (this) {
                    known = ((LinkedHashMap<String, DeviceProfile>) vmMap).containsKey(
                            directory.getFileName().toString());
                }
                // For a known VM only the marker file is removed. An unknown directory that still
                // has a marker is deleted in full.
                if (known)
                    java.nio.file.Files.delete(marker);
                else
                    AppResources.deleteRecursively(directory);
            }
        }
    }

    /** Return the VM associated with a persistent machine identifier. */
    public synchronized DeviceProfile getVm(String id) {
        // Unknown ids yield null; known ones return a copy so callers cannot change the stored
        // profile.
        DeviceProfile profile = ((LinkedHashMap<String, DeviceProfile>) vmMap).get(id);
        return profile == null ? null : profile.copy();
    }

    /** Commit state change and notify observers. */
    public synchronized void commitVm(DeviceProfile profile)
            throws android.system.ErrnoException, IOException,
            org.json.JSONException {
        // The config is saved first. Then a fixed entry is removed, the directory is synced, and
        // the VM becomes the remembered one.
        saveVm(profile);
        java.nio.file.Files.deleteIfExists(getVmDir(profile.userId).toPath()
                .resolve(StringDecoder.decode(new byte[] {}, "")));
        BundleInstaller.syncDirectory(getVmDir(profile.userId).toPath());
        saveVmOrder(profile.userId);
    }

    /**
     * Return another fixed entry inside the VM directory.
     *
     * @param userId input value
     * @return result
     */
    public File getStateFile(String userId) {
        // Same directory lookup as getConfigFile, with a different fixed name.
        return new File(getVmDir(userId), StringDecoder.decode(new byte[] {}, ""));
    }

    /**
     * Bind the views of a VM list item.
     *
     * @param rootView root view
     * @return result
     */
    public static VmRepository bind(@androidx.annotation.NonNull View rootView) {
        // i always holds the id being looked up, so on failure the message names the first view
        // that was missing.
        int i = R.id.guide;
        MaterialButton guide = (MaterialButton) InstanceRegistry.findView(rootView, i);
        if (guide != null) {
            i = R.id.number;
            TextView number = (TextView) InstanceRegistry.findView(rootView, i);
            if (number != null) {
                i = R.id.status;
                TextView status = (TextView) InstanceRegistry.findView(rootView, i);
                if (status != null) {
                    i = R.id.summary;
                    TextView summary = (TextView) InstanceRegistry.findView(rootView, i);
                    if (summary != null) {
                        i = R.id.title;
                        TextView title = (TextView) InstanceRegistry.findView(rootView, i);
                        if (title != null) {
                            // The root view must be a LinearLayout, because the binding stores it
                            // as one.
                            return new VmRepository((LinearLayout) rootView, guide, number, status,
                                    summary, title);
                        }
                    }
                }
            }
        }
        // The missing view's resource name is appended to the message of the thrown
        // NullPointerException.
        String resourceName = rootView.getResources()
                .getResourceName(i);
        throw new NullPointerException(
                StringDecoder.decode(new byte[] {}, "").concat(resourceName));
    }

    /** View binding for a VM list item. */
    public VmRepository(LinearLayout layout, MaterialButton guide, TextView number, TextView status,
            TextView summary, TextView title) {
        // In the binding role, the six fields hold the root layout and its five child views.
        context = layout;
        vmsDir = guide;
        prefs = number;
        vmMap = status;
        vmListLive = summary;
        selectedId = title;
    }

    /** Drawable id tables used to pick tints. */
    public VmRepository() {
        // Each field holds one drawable id table; getTintForDrawable reads three of them.
        context = new int[] { R.drawable.abc_textfield_search_default_mtrl_alpha,
                R.drawable.abc_textfield_default_mtrl_alpha, R.drawable.abc_ab_share_pack_mtrl_alpha };
        vmsDir = new int[] { R.drawable.abc_ic_commit_search_api_mtrl_alpha,
                R.drawable.abc_seekbar_tick_mark_material, R.drawable.abc_ic_menu_share_mtrl_alpha,
                R.drawable.abc_ic_menu_copy_mtrl_am_alpha, R.drawable.abc_ic_menu_cut_mtrl_alpha,
                R.drawable.abc_ic_menu_selectall_mtrl_alpha, R.drawable.abc_ic_menu_paste_mtrl_am_alpha };
        prefs = new int[] { R.drawable.abc_textfield_activated_mtrl_alpha,
                R.drawable.abc_textfield_search_activated_mtrl_alpha, R.drawable.abc_cab_background_top_mtrl_alpha,
                R.drawable.abc_text_cursor_material, R.drawable.abc_text_select_handle_left_mtrl,
                R.drawable.abc_text_select_handle_middle_mtrl, R.drawable.abc_text_select_handle_right_mtrl };
        vmMap = new int[] { R.drawable.abc_popup_background_mtrl_mult,
                R.drawable.abc_cab_background_internal_bg, R.drawable.abc_menu_hardkey_panel_mtrl_mult };
        vmListLive = new int[] { R.drawable.abc_tab_indicator_material, R.drawable.abc_textfield_search_material };
        selectedId = new int[] { R.drawable.abc_btn_check_material, R.drawable.abc_btn_radio_material,
                R.drawable.abc_btn_check_material_anim, R.drawable.abc_btn_radio_material_anim };
    }

    /** Rethrow any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable leaves unchanged. The return type lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
