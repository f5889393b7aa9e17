/*
 * An enum that also caches the device kind. getKind returns the cached value if there is one;
 * otherwise it reads the stored name, and failing that asks DeviceTypeSupplier and writes its
 * answer. getKind is synchronized, so concurrent first calls decide only once; initialize and
 * getInstance both just call it.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The kind of device the app runs on (phone, tablet or TV), decided once per install by {@link DeviceTypeSupplier}
 * and kept in the app's no-backup files, so that the guest always sees the same device.
 */
public enum AppInitializer {
    PHONE,
    TABLET,
    TV;

    /**
     * An alias of TV.
     */
    public static final AppInitializer TYPE_TV = TV;

    /**
     * Set only after the kind has been read from the record or written to it, so a failed write
     * leaves it null and the next call decides again.
     */
    private static volatile AppInitializer current;

    /** Decides the device kind (or reads the one recorded before); called when the app starts. */
    public static void initialize(Context context) throws IOException {
        getKind(context);
    }

    public static synchronized AppInitializer getKind(Context context) throws IOException {
        if (current != null) {
            return current;
        }
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File record = new File(appContext.getNoBackupFilesDir(), "device_kind");
        AppInitializer kind = null;
        if (record.isFile()) {
            // Trimmed so that a trailing newline or spaces still match a constant's name.
            String stored = new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).trim();
            // Unknown or empty content leaves kind null, and the kind is then decided again and
            // written over the record. Example: "tv", as label() writes it, does not match,
            // because the constant's name is "TV".
            for (AppInitializer value : values()) {
                if (value.name().equals(stored)) {
                    kind = value;
                }
            }
        }
        if (kind == null) {
            kind = (AppInitializer) new DeviceTypeSupplier(appContext).get();
            File parent = record.getParentFile();
            // A parent that cannot be created throws before anything is written or cached.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            // Files.write creates the file or truncates an existing one before writing the name.
            Files.write(record.toPath(), kind.name().getBytes(StandardCharsets.UTF_8));
        }
        current = kind;
        return kind;
    }

    /** The device kind, for the runtime that prepares a VM. */
    public static AppInitializer getInstance(Context context) throws IOException {
        return getKind(context);
    }

    /** Makes sure the VM's directory exists before the device files are written into it. */
    public void prepare(File vmDirectory) throws IOException {
        if (!vmDirectory.isDirectory() && !vmDirectory.mkdirs()) {
            throw new IOException("Cannot create " + vmDirectory);
        }
    }

    /** The device kind as written for the guest. */
    public String label() {
        // Uses the root locale, so the result never depends on the user's language; for example,
        // TABLET becomes "tablet".
        return name().toLowerCase(Locale.ROOT);
    }
}
