/*
 * Mirrors the guest-assets asset tree into a VM root. Each file is written to a .tmp sibling,
 * synced and renamed into place. installAssets is synchronized on the class, so two installs
 * cannot interleave. The stamp is written only after every file is copied, so a failure in the
 * middle leaves no new stamp and the next call copies everything again.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

/**
 * Copies the app's extra guest assets (the asset folder {@link #ASSET_DIR}) into a VM root. The copy is skipped while
 * the stamp file in the VM root holds the app's current install time; each copied file is reported to the consumer.
 */
public final class AssetCacheInstaller {
    public static final String ASSET_DIR = "guest-assets";
    public static final String STAMP_FILE = ".guest-assets-stamp";

    private AssetCacheInstaller() {
    }

    public static synchronized void installAssets(Context context, File vmRoot, Consumer<String> output) throws IOException {
        String stamp;
        try {
            // lastUpdateTime changes with each install or update of the app, so a new app version
            // copies the assets again.
            stamp = Long.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
        File stampFile = new File(vmRoot, STAMP_FILE);
        // The stamp bytes must match exactly; any other content, such as a trailing newline,
        // forces a copy.
        if (stampFile.isFile() && stamp.equals(new String(Files.readAllBytes(stampFile.toPath()), StandardCharsets.US_ASCII))) {
            return;
        }
        AssetManager assets = context.getAssets();
        int copied = copyTree(assets, ASSET_DIR, vmRoot, output);
        try (FileOutputStream out = new FileOutputStream(stampFile)) {
            out.write(stamp.getBytes(StandardCharsets.US_ASCII));
            out.getFD().sync();
        }
        output.accept("assets copied: " + copied + "\n");
    }

    private static int copyTree(AssetManager assets, String path, File target, Consumer<String> output) throws IOException {
        String[] children = assets.list(path);
        // Both an absent folder and an empty one copy nothing.
        if (children == null || children.length == 0) {
            return 0;
        }
        int copied = 0;
        for (String child : children) {
            String childPath = path + "/" + child;
            File childTarget = new File(target, child);
            String[] grandChildren = assets.list(childPath);
            // Only a path with listed children is treated as a directory; anything else is opened
            // as a file.
            if (grandChildren != null && grandChildren.length > 0) {
                // An existing directory is reused. A failed mkdirs throws before any file below it
                // is written.
                if (!childTarget.isDirectory() && !childTarget.mkdirs()) {
                    throw new IOException("cannot create " + childTarget);
                }
                copied += copyTree(assets, childPath, childTarget, output);
                continue;
            }
            // The temporary file sits beside its target, so the rename stays within one directory.
            File temp = new File(target, child + ".tmp");
            try (InputStream in = assets.open(childPath); FileOutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
                // Synced before the rename, so the file that takes the target's name has its full
                // contents on disk.
                out.getFD().sync();
            }
            // On Android, renameTo maps to rename(2), which replaces an existing target in one
            // step. On failure the temporary file is deleted and the copy stops.
            if (!temp.renameTo(childTarget)) {
                temp.delete();
                throw new IOException("cannot replace " + childTarget);
            }
            output.accept("asset " + childPath + "\n");
            copied++;
        }
        return copied;
    }
}
