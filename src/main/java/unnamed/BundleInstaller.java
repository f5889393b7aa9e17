/*
 * Installs an archive shipped in the app's assets into a directory tree and checks it against a
 * digest from a JSON descriptor, also read from assets. Ownership and mode for each entry go into
 * a 16-byte record, stored in an extended attribute or, when that cannot be set, in a sidecar file
 * named by device and inode. ensureInstalled takes a shared lease when needed and calls
 * installBundle. installBundle either refreshes an up-to-date tree, or extracts into a temporary
 * sibling and swaps it in with atomic moves, after recoverStaleDirs has repaired any interrupted
 * swap. The static expectedDigest caches the last confirmed asset digest so an unchanged tree can
 * skip rehashing, and two further helpers replace small files with a temp-file-plus-rename
 * sequence.
 */
package unnamed;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BundleInstaller {

    /**
     * Free space required on top of the archive's declared byte count before extraction starts: 64
     * MiB. For example, a declared 100 MiB needs at least 164 MiB usable.
     */
    private static final long TOTAL_INSTALLED_BYTES_FLOOR = 64L * 1024 * 1024;

    /**
     * Flags value 0 for setxattr, so the attribute is created if absent and replaced if present.
     */
    private static final int XATTR_FLAG_NONE = 0;

    /**
     * Set only after a full digest check succeeds (in installBundle's unchanged path or at the end
     * of extractArchive), and read by installBundle to skip rehashing the asset when the
     * descriptor's digest equals it.
     */
    public static String expectedDigest;

    static {
        // Result intentionally unused.
        StringDecoder.decode(new byte[]{}, "");
    }

    /**
     * Synchronized on the class, so two callers never run this concurrently. The shared lease
     * keyed by the profile's userId is skipped only when not forced, isInstalled is true, and both
     * a sibling path and a child path of destParent are absent. notifyRootsChanged runs in the
     * finally block, so it fires after success, a null result and an exception alike.
     */
    public static synchronized File ensureInstalled(Context context, File destParent, DeviceProfile deviceProfile, boolean force, Consumer output, Consumer progressListener) throws ErrnoException, IOException, NoSuchAlgorithmException, JSONException {
        try {
            LockHandle lock;
            if (!force && isInstalled(context, destParent) && !Files.exists(
                    destParent.toPath().resolveSibling(
                            StringDecoder.decode(new byte[]{}, "")), LinkOption.NOFOLLOW_LINKS)
                    && !Files.exists(destParent.toPath().resolve(StringDecoder.decode(new byte[]{}, "")),
                    LinkOption.NOFOLLOW_LINKS)) {
                lock = null;
            } else {
                lock = DocumentsHelper.acquireSharedLease(deviceProfile.userId);
            }

            File installed;
            // If the install throws, the lease is still closed, and any close failure is attached
            // as suppressed so the install error is what propagates.
            try {
                installed = installBundle(context, destParent, deviceProfile, force, output, progressListener);
            } catch (Throwable e) {
                if (lock != null) {
                    try {
                        lock.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                }
                throw e;
            }
            // On success a failure to close the lease propagates, and the installed directory is
            // then not returned.
            if (lock != null) lock.close();
            return installed;
        } finally {
            DocumentsHelper.notifyRootsChanged(context);
        }
    }

    /**
     * Compares a digest field of the asset descriptor with the digest stored in the tree. Any
     * exception (missing asset, oversized or malformed JSON, missing key, I/O error) is reported
     * as not installed.
     */
    public static boolean isInstalled(Context context, File destParent) {
        try {
            JSONObject version = readAssetJson(context);
            String stored = readStoredDigest(destParent.toPath());
            return version.getString(StringDecoder.decode(new byte[]{}, "")).equals(stored);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns destParent as a File on success, or null after reporting an error when the profile
     * does not match, the space check fails, or the asset digest does not match on the unchanged
     * path. Exceptions from extraction are rethrown after recoverStaleDirs has put the previous
     * tree back.
     */
    public static File installBundle(Context context, File destParent, DeviceProfile deviceProfile, boolean force, Consumer output, Consumer progressListener) throws ErrnoException, IOException, NoSuchAlgorithmException, JSONException {

        deviceProfile.validate();
        // The grandparent directory's name must equal the profile's userId: for destParent
        // /x/10/root the name checked is "10".
        String expectedVersion = destParent.getParentFile().getName();
        if (!deviceProfile.userId.equals(expectedVersion)) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{},
                    ""));
            return null;
        }
        JSONObject version = readAssetJson(context);
        // The tracker's total comes from a numeric field of the descriptor. All later progress
        // updates go through this one tracker.
        ProgressTracker progressTracker = new ProgressTracker(progressListener, version.getLong(StringDecoder.decode(new byte[]{}, "")));
        progressTracker.setStage(InstallStage.PREPARING);
        Path destPath = destParent.toPath();
        // The old and temporary directories are siblings of destPath in this same parent, so the
        // ATOMIC_MOVE renames below stay within one directory and one filesystem.
        Files.createDirectories(destPath.getParent());
        Path oldPath = destPath.resolveSibling(
                StringDecoder.decode(new byte[]{}, ""));
        Path tmpPath = destPath.resolveSibling(
                StringDecoder.decode(new byte[]{}, ""));
        // Repair runs before the stored digest is read, so a tree left in the old sibling by an
        // interrupted swap is moved back and counted as installed.
        recoverStaleDirs(destPath, oldPath, tmpPath);

        String storedDigest = readStoredDigest(destPath);
        boolean digestOK = version.getString(StringDecoder.decode(new byte[]{},
                "")).equals(storedDigest);

        // Fast path: the tree already matches the descriptor and no reinstall was forced.
        if (!force && digestOK) {
            progressTracker.action = InstallAction.UNCHANGED;
            progressTracker.update(true);
            String assetDigest = version.getString(StringDecoder.decode(new byte[]{},
                    ""));
            // The asset is rehashed in 128 KiB chunks only when its digest differs from the cached
            // one. The thread's interrupt flag is checked between chunks.
            if (!assetDigest.equals(expectedDigest)) {
                MessageDigest messageDigest = MessageDigest.getInstance(StringDecoder.decode(new byte[]{}, ""));
                try (InputStream in = context.getAssets().open(StringDecoder.decode(new byte[]{}, ""))) {
                    byte[] buffer = new byte[128 * 1024];
                    int read;
                    while ((read = in.read(buffer)) >= 0) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException(StringDecoder.decode(new byte[]{},
                                    ""));
                        }
                        messageDigest.update(buffer, 0, read);
                    }
                }
                if (!toHex(messageDigest.digest()).equals(assetDigest)) {
                    ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
                    return null;
                }
                expectedDigest = assetDigest;
            }
            // Even an unchanged tree gets its subdirectories and info file refreshed, and leftover
            // temporary and old siblings are removed.
            progressTracker.setStage(InstallStage.FINALIZING);
            ensureSubdirs(destPath);
            writeInfoFile(destPath, deviceProfile);
            deleteRecursively(tmpPath);
            deleteRecursively(oldPath);
            output.accept(StringDecoder.decode(new byte[]{}, ""));
            return destPath.toFile();
        } else {
            // INSTALL when nothing valid is stored, or when a forced run finds a matching digest.
            // UPDATE when a different digest is stored.
            progressTracker.action = (storedDigest.isEmpty() || digestOK) ? InstallAction.INSTALL : InstallAction.UPDATE;
            progressTracker.update(true);

            // createDirectory fails if the path exists, so any earlier temporary tree is removed
            // first.
            deleteRecursively(tmpPath);
            Files.createDirectory(tmpPath);
            long totalBytes = version.getLong(StringDecoder.decode(new byte[]{}, ""));
            // A negative declared size is refused. Space is measured on the app's files directory;
            // for example, a declared 500 MiB needs 564 MiB usable there.
            if (totalBytes >= 0 && context.getFilesDir().getUsableSpace() >= totalBytes + TOTAL_INSTALLED_BYTES_FLOOR) {
                try {
                    extractArchive(context, tmpPath, version, output, progressTracker);
                    progressTracker.setStage(InstallStage.FINALIZING);
                    ensureSubdirs(tmpPath);
                    writeInfoFile(tmpPath, deviceProfile);
                    // The full descriptor JSON is written into the new tree and fsynced, and its
                    // directory and the tree root are synced, before the swap begins.
                    Path versionFile = tmpPath.resolve(StringDecoder.decode(new byte[]{}, ""));
                    try (FileOutputStream stream = new FileOutputStream(versionFile.toFile())) {
                        stream.write(version.toString().getBytes(StandardCharsets.UTF_8));
                        stream.getFD().sync();
                    }
                    syncDirectory(versionFile.getParent());
                    syncDirectory(tmpPath);
                    // The old sibling must be free, because the current tree is about to be moved
                    // there.
                    deleteRecursively(oldPath);
                    progressTracker.setStage(InstallStage.SWAPPING);
                    if (Files.exists(destPath)) {
                        // From here until the next move, destPath is absent and the previous tree
                        // sits in oldPath. A crash in this window is undone by recoverStaleDirs,
                        // which moves oldPath back.
                        Files.move(destPath, oldPath, StandardCopyOption.ATOMIC_MOVE);
                        AppResources.replaceDirectory(oldPath, tmpPath);
                    }
                    Files.move(tmpPath, destPath, StandardCopyOption.ATOMIC_MOVE);
                    // Syncing the shared parent makes the renames durable before the old tree is
                    // deleted.
                    syncDirectory(destPath.getParent());
                    progressTracker.setStage(InstallStage.COMPLETE);
                    deleteRecursively(oldPath);
                    output.accept(StringDecoder.decode(new byte[]{}, ""));
                    return destPath.toFile();
                } catch (Exception e) {
                    try {
                        recoverStaleDirs(destPath, oldPath, tmpPath);
                    } catch (Exception recoveryError) {
                        e.addSuppressed(recoveryError);
                        throw e;
                    }
                    deleteRecursively(tmpPath);
                    throw e;
                }
            } else {
                // Reached when the declared size is negative or usable space is below size plus
                // the 64 MiB floor.
                ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
                return null;
            }
        }
    }

    /**
     * Records metadata for an existing path under baseDir with root ownership (uid and gid 0) and
     * the given mode. The entry name is the path relative to baseDir.
     */
    public static void addEntry(Path baseDir, Path srcPath, int mode) throws ErrnoException, IOException {
        ArchiveEntry entry = new ArchiveEntry(baseDir.relativize(srcPath).toString());
        entry.gid = 0;
        entry.uid = 0;
        entry.mode = mode;
        writeEntryMetadataOf(baseDir, srcPath, entry);
    }

    /**
     * Symbolic links are never followed: a link to a directory is removed itself, and its target's
     * contents are left alone. A missing path is a no-op.
     */
    public static void deleteRecursively(Path path) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> inner = Files.newDirectoryStream(path)) {
                for (Path container : inner) {
                    deleteRecursively(container);
                }
            }
        }
        Files.deleteIfExists(path);
    }

    /**
     * Makes sure six fixed subdirectories and then two more exist under rootPath. If any of them
     * exists as a non-directory, it reports the problem and returns, skipping the rest.
     */
    public static void ensureSubdirs(Path rootPath) throws ErrnoException, IOException {
        final String[] subdirList = new String[]{
                StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{},
                        ""),
                StringDecoder.decode(new byte[]{},
                        ""),
                StringDecoder.decode(new byte[]{}, "")
        };
        for (String subdir : subdirList) {
            Path subdirPath = rootPath.resolve(subdir);
            boolean exists = Files.exists(subdirPath, LinkOption.NOFOLLOW_LINKS);
            if (!exists) {
                Files.createDirectory(subdirPath);
            }
            if (!Files.isDirectory(subdirPath, LinkOption.NOFOLLOW_LINKS)) {
                ErrorReporter.report(subdir,
                        StringDecoder.decode(new byte[]{}, ""));
                return;
            }
            // 448 is octal 0700 and 493 is octal 0755. Names with the checked prefix get
            // owner-only access.
            int mode = subdir.startsWith(StringDecoder.decode(new byte[]{}, "")) ? 448 : 493;
            ArchiveEntry subdirEntry = new ArchiveEntry(StringDecoder.decode(new byte[]{77}, "",
                    new StringBuilder().append(subdir)));
            subdirEntry.mode = mode;
            subdirEntry.uid = 0;
            subdirEntry.gid = 0;
            // Metadata for the first group is rewritten on every call, whether or not the
            // directory was just created.
            writeEntryMetadataOf(rootPath, subdirPath, subdirEntry);
        }

        final String[] idDirsList = new String[]{
                StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{},
                        "")
        };
        for (String idDir : idDirsList) {
            Path idDirPath = rootPath.resolve(idDir);
            boolean exists = Files.exists(idDirPath, LinkOption.NOFOLLOW_LINKS);
            if (!exists) {
                Files.createDirectory(idDirPath);
            }
            if (!Files.isDirectory(idDirPath, LinkOption.NOFOLLOW_LINKS)) {
                ErrorReporter.report(idDir,
                        StringDecoder.decode(new byte[]{},
                                ""));
                return;
            }
            // Only directories in the second group that were created by this call get metadata and
            // a parent sync, so existing ones keep whatever metadata they already have.
            if (!exists) {
                ArchiveEntry idDirEntry = new ArchiveEntry(StringDecoder.decode(new byte[]{91}, "",
                        new StringBuilder().append(idDir)));
                idDirEntry.mode = 493;
                idDirEntry.uid = 0;
                idDirEntry.gid = 0;
                writeEntryMetadataOf(rootPath, idDirPath, idDirEntry);
                syncDirectory(idDirPath.getParent());
            }
        }
    }

    /**
     * The stream chain is asset, buffer, DigestInputStream, ArchiveStream, ArchiveReader, so every
     * byte the reader consumes is hashed. Directories and regular files are written during the
     * pass. Hard links and symlinks are created only after the whole asset has been hashed and
     * matched. Directory metadata is applied last.
     */
    public static void extractArchive(Context context, Path basePath, JSONObject version, Consumer output, ProgressTracker progressTracker) throws ErrnoException, IOException, NoSuchAlgorithmException, JSONException {

        MessageDigest messageDigest =
                MessageDigest.getInstance(StringDecoder.decode(new byte[]{}, ""));
        ArrayList<ArchiveEntry> entries = new ArrayList<>();
        ArrayList<ArchiveEntry> directories = new ArrayList<>();
        HashSet<Path> insertedEntries = new HashSet<>();
        long totalBytes = version.getLong(StringDecoder.decode(new byte[]{}, ""));
        byte[] buffer = new byte[128 * 1024];
        progressTracker.setStage(InstallStage.OPENING);

        try (InputStream raw = context.getAssets().open(StringDecoder.decode(new byte[]{},
                ""));
             BufferedInputStream buf = new BufferedInputStream(raw, 128 * 1024);
             DigestInputStream messageDigestIn = new DigestInputStream(buf, messageDigest);
             ArchiveStream in = new ArchiveStream(messageDigestIn);
             ArchiveReader unpacker = new ArchiveReader(in)) {
            progressTracker.setStage(InstallStage.EXTRACTING);
            long dataBytes = 0;
            for (ArchiveEntry entry; (entry = unpacker.nextEntry()) != null; ) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException(StringDecoder.decode(new byte[]{},
                            ""));
                }
                // resolveEntry confines every name to basePath. Since it can return null, a
                // rejected name stops extraction at the following path operations.
                Path entryPath = resolveEntry(basePath, entry.name);
                // Duplicates are detected on the normalized path, so "a/./b" after "a/b" is
                // rejected too.
                if (!insertedEntries.add(entryPath)) {
                    throw new IOException(StringDecoder.decode(new byte[]{}, "") + entry.name);
                }
                // An entry that normalizes to the base itself is accepted only as a directory.
                if (entryPath.equals(basePath) && !entry.isDirectory()) {
                    throw new IOException(
                            StringDecoder.decode(new byte[]{},
                                    ""));
                }
                // Parents are created on demand, because archives need not list a file's directory
                // before the file.
                if (!entryPath.equals(basePath)) {
                    Files.createDirectories(entryPath.getParent());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                    directories.add(entry);
                } else if (entry.type == 49 || entry.type == 50) {
                    entries.add(entry);
                } else if (entry.type == 0 || entry.type == 48
                        || (entry.type != 53 && !entry.name.endsWith("/"))) {
                    // Declared sizes together may not exceed the descriptor's total. With total
                    // 1000 and 900 already counted, an entry of size 200 is rejected because 200 >
                    // 100.
                    if (entry.size < 0 || entry.size > totalBytes - dataBytes) {
                        throw new IOException(StringDecoder.decode(new byte[]{}, ""));
                    }
                    dataBytes += entry.size;
                    try (BufferedOutputStream out = new BufferedOutputStream(
                            new FileOutputStream(entryPath.toFile()), buffer.length)) {
                        int read;
                        while ((read = unpacker.read(buffer)) >= 0) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new IOException(StringDecoder.decode(new byte[]{}, ""));
                            }
                            out.write(buffer, 0, read);
                            progressTracker.bytesDone += read;
                            progressTracker.update(false);
                        }
                    }
                    // Metadata, including mtime, is applied after the stream is closed, so no
                    // buffered write can change the timestamp afterwards.
                    writeEntryMetadataOf(basePath, entryPath, entry);
                } else {
                    throw new IOException(StringDecoder.decode(new byte[]{}, "") + entry.name);
                }
                progressTracker.entriesDone++;
                progressTracker.update(false);
                // A progress message goes out every 512 distinct paths, counted by the size of the
                // path set.
                if (insertedEntries.size() % 512 == 0) {
                    output.accept(StringDecoder.decode(new byte[]{},
                            "") + insertedEntries.size() + StringDecoder.decode(new byte[]{}, ""));
                }
            }
            // Drain the rest of the archive so the digest covers the whole asset.
            while (in.read(buffer) >= 0) ;
        }

        // The digest covers the full asset only because of the drain above. On a mismatch the
        // method reports and returns before any link is created or any directory metadata is
        // applied.
        if (!toHex(messageDigest.digest()).equals(version.getString(StringDecoder.decode(new byte[]{},
                "")))) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        expectedDigest = version.getString(StringDecoder.decode(new byte[]{}, ""));

        progressTracker.setStage(InstallStage.FINALIZING);
        // Hard links go first, and their targets must be regular files already extracted. Both the
        // target and the link name pass through resolveEntry.
        for (ArchiveEntry entry : entries) {
            if (entry.type != 49) continue;
            Path targetOfLinkPath = resolveEntry(basePath, entry.linkTarget);
            if (!Files.isRegularFile(targetOfLinkPath, LinkOption.NOFOLLOW_LINKS)) {
                ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
                return;
            }
            Path linkPath = resolveEntry(basePath, entry.name);
            try {
                Os.link(targetOfLinkPath.toString(), linkPath.toString());
            } catch (ErrnoException e) {
                // Where hard links are refused or cross devices, an independent copy of the target
                // is made instead.
                if (e.errno == OsConstants.EACCES || e.errno == OsConstants.EPERM || e.errno == OsConstants.EOPNOTSUPP || e.errno == OsConstants.EXDEV) {
                    Files.copy(targetOfLinkPath, linkPath);
                } else {
                    throw e;
                }
            }
            writeEntryMetadataOf(basePath, linkPath, entry);
        }
        // Symlink targets are used exactly as stored in the archive, without resolveEntry. Their
        // metadata always goes to a sidecar file, since writeEntryMetadataOf treats type 50 that
        // way.
        for (ArchiveEntry entry : entries) {
            if (entry.type != 50) continue;
            Path linkPath = resolveEntry(basePath, entry.name);
            Os.symlink(entry.linkTarget, linkPath.toString());
            writeEntryMetadataOf(basePath, linkPath, entry);
        }

        // Directory metadata goes last, in reverse archive order, so children are usually handled
        // before their parents, and creating entries inside a directory no longer changes its
        // recorded mtime.
        for (int i = directories.size() - 1; i >= 0; --i) {
            ArchiveEntry entry = directories.get(i);
            writeEntryMetadataOf(basePath, resolveEntry(basePath, entry.name), entry);
        }
        if (Files.isDirectory(basePath.resolve(StringDecoder.decode(new byte[]{}, "")))) {
            syncDirectory(basePath.resolve(StringDecoder.decode(new byte[]{}, "")));
        }
    }

    /**
     * Opens the path read-only without following a final symlink and fsyncs it.
     * writeEntryMetadataOf also calls it on regular files, which works because fsync accepts any
     * open descriptor.
     */
    public static void syncDirectory(Path dir) throws ErrnoException {
        // 0x80000 is O_CLOEXEC
        FileDescriptor fd = Os.open(dir.toString(), OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | 0x80000, 0);
        try {
            Os.fsync(fd);
        } finally {
            Os.close(fd);
        }
    }

    /**
     * If any of the three paths exists but is not a directory, it reports and returns without
     * changing anything. The usual repair is an interrupted swap: destPath missing while oldPath
     * is a directory.
     */
    public static void recoverStaleDirs(Path destPath, Path oldPath, Path tmpPath) throws ErrnoException, IOException {
        for (Path path : new Path[]{destPath, oldPath, tmpPath}) {
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                ErrorReporter.report(StringDecoder.decode(new byte[]{},
                        ""));
                return;
            }
        }
        if (!Files.exists(destPath, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(oldPath, LinkOption.NOFOLLOW_LINKS)) {
            // When the old tree lacks a certain subdirectory and the temporary tree has it,
            // AppResources.replaceDirectory is applied to the pair before the old tree is moved
            // back.
            if (!Files.isDirectory(oldPath.resolve(StringDecoder.decode(new byte[]{},
                    "")), LinkOption.NOFOLLOW_LINKS)
                    && Files.isDirectory(tmpPath.resolve(StringDecoder.decode(new byte[]{},
                    "")), LinkOption.NOFOLLOW_LINKS)) {
                AppResources.replaceDirectory(tmpPath, oldPath);
            }
            // Moving the old tree back and syncing the parent restores the tree as it was before
            // the swap began.
            Files.move(oldPath, destPath, StandardCopyOption.ATOMIC_MOVE);
            syncDirectory(destPath.getParent());
        }
        // Runs whenever a destination tree exists, including after the move back above.
        if (Files.isDirectory(destPath, LinkOption.NOFOLLOW_LINKS)) {
            AppResources.recoverTempDirectory(destPath);
        }
    }

    /**
     * Because && binds tighter than ||, this rejects a name outside the four allowed ones, empty
     * content, or content over its limit. The limit is 64 KiB for one name and 2 KiB for the
     * others, so 3000 bytes under a 2 KiB name are refused.
     */
    public static void writeFileAtomically(File destFile, String binaryName, byte[] content) throws ErrnoException, IOException {
        if (!binaryName.equals(StringDecoder.decode(new byte[]{},
                ""))
                && !binaryName.equals(StringDecoder.decode(new byte[]{}, ""))
                && !binaryName.equals(StringDecoder.decode(new byte[]{},
                "")) && !binaryName.equals(StringDecoder.decode(new byte[]{}, "")) || content.length == 0 || content.length
                > (binaryName.equals(StringDecoder.decode(new byte[]{},
                "")) ? 64 * 1024 : 2 * 1024)) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        Path rootPath = destFile.toPath();
        // Both parent directories are created if needed and given 0755 root-owned metadata on
        // every call.
        for (String dirName : new String[]{StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, "")}) {
            Path dirPath = rootPath.resolve(dirName);
            if (!Files.exists(dirPath, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectory(dirPath);
            }
            if (!Files.isDirectory(dirPath, LinkOption.NOFOLLOW_LINKS)) {
                ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
                return;
            }
            ArchiveEntry dirEntry = new ArchiveEntry(StringDecoder.decode(new byte[]{102}, "",
                    new StringBuilder().append(dirName)));
            dirEntry.mode = 493;
            dirEntry.uid = 0;
            dirEntry.gid = 0;
            writeEntryMetadataOf(rootPath, dirPath, dirEntry);
        }
        Path destinationPath = rootPath.resolve(StringDecoder.decode(new byte[]{}, "").concat(binaryName));
        Path destinationDir = destinationPath.getParent();
        boolean previousExist = Files.exists(destinationPath, LinkOption.NOFOLLOW_LINKS);
        if (previousExist && !Files.isRegularFile(destinationPath, LinkOption.NOFOLLOW_LINKS)) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{},
                    ""));
            return;
        }
        // The sidecar path of the file being replaced is computed before the rename. Once its
        // inode is no longer reachable by that name, the sidecar is deleted.
        Path previous = previousExist ? inodePath(rootPath, Os.lstat(destinationPath.toString())) : null;
        boolean committed = false;
        Path tmpPath = Files.createTempFile(destinationDir,
                StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, ""));
        // The temp file's inode becomes the destination on rename. Its sidecar, written by
        // writeEntryMetadataOf, is kept on commit and deleted otherwise.
        Path tmpBackup = inodePath(rootPath, Os.lstat(tmpPath.toString()));
        try {
            try (FileOutputStream stream = new FileOutputStream(tmpPath.toFile())) {
                stream.write(content);
                stream.getFD().sync();
            }
            ArchiveEntry archive = new ArchiveEntry(StringDecoder.decode(new byte[]{}, "") + binaryName);
            archive.mode = 420;
            archive.uid = 0;
            archive.gid = 0;
            writeEntryMetadataOf(rootPath, tmpPath, archive);
            // Rename over the existing file, so readers see either the complete old content or the
            // complete new content.
            Files.move(tmpPath, destinationPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            committed = true;
            if (previous != null) Files.deleteIfExists(previous);
            syncDirectory(destinationDir);
        } finally {
            // After a successful rename the temp path no longer exists, so this delete only
            // matters on failure.
            Files.deleteIfExists(tmpPath);
            if (!committed) Files.deleteIfExists(tmpBackup);
        }
    }

    /**
     * Returns "" when the file is missing, not a regular file (a symlink included), larger than 64
     * KiB, not JSON, or holding a field that does not match the pattern. Callers compare the
     * result with the descriptor without checking for null.
     */
    public static String readStoredDigest(Path destPath) throws IOException {
        Path versionFile = destPath.resolve(StringDecoder.decode(new byte[]{}, ""));
        if (!Files.isRegularFile(versionFile, LinkOption.NOFOLLOW_LINKS) || Files.size(versionFile) > 64L * 1024) {
            return "";
        }
        try {
            String digest = new JSONObject(new String(Files.readAllBytes(versionFile), StandardCharsets.UTF_8))
                    .optString(StringDecoder.decode(new byte[]{},
                    ""));
            return digest.matches(StringDecoder.decode(new byte[]{}, "")) ? digest : "";
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The sidecar name is the device and inode numbers in unsigned hex with a separator between
     * them, so an inode of 12345 contributes "3039". The file sits under a fixed subdirectory of
     * rootPath.
     */
    public static Path inodePath(Path rootPath, StructStat stat) {
        return rootPath.resolve(StringDecoder.decode(new byte[]{}, ""))
                .resolve(Long.toUnsignedString(stat.st_dev, 16) + StringDecoder.decode(new byte[]{}, "") + Long.toUnsignedString(stat.st_ino, 16));
    }

    /**
     * Reads the descriptor with a 64 KiB cap checked before each chunk is stored: at 63 KiB, a
     * further 4096-byte read makes 67 KiB and throws.
     */
    public static JSONObject readAssetJson(Context context) throws IOException, JSONException {
        try (InputStream in = context.getAssets().open(StringDecoder.decode(new byte[]{}, ""))) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) >= 0) {
                if (buf.size() + n > 64L * 1024) {
                    throw new IOException(StringDecoder.decode(new byte[]{},
                            ""));
                }
                buf.write(chunk, 0, n);
            }
            return new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Rejects names with a forbidden prefix or a NUL character. It then normalizes the path and
     * requires it to stay under baseDir and outside one reserved subdirectory. Path.startsWith
     * compares whole components, so "a/../../x" is caught and a sibling such as base2 never counts
     * as inside base.
     */
    public static Path resolveEntry(Path baseDir, String name) {
        if (name.startsWith(StringDecoder.decode(new byte[]{}, "")) || name.indexOf(0) >= 0) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return null;
        }
        Path resolvedPath = baseDir.resolve(name).normalize();
        if (!resolvedPath.startsWith(baseDir) || resolvedPath.startsWith(baseDir.resolve(StringDecoder.decode(new byte[]{}, "")))) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{},
                    "").concat(name));
            return null;
        }
        return resolvedPath;
    }

    /**
     * Masking with 0xff turns a negative byte such as -1 into 255 before formatting. Locale.ROOT
     * keeps the digits independent of the device locale.
     */
    public static String toHex(byte[] value) {
        StringBuilder hex = new StringBuilder(value.length * 2);
        for (byte b : value) {
            hex.append(String.format(Locale.ROOT, StringDecoder.decode(new byte[]{}, ""), b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Builds a 16-byte little-endian record: a fixed 32-bit tag, uid, gid, and the file-type bits
     * from lstat combined with the entry's low 12 mode bits. For example, entry mode 04755 on a
     * regular file keeps the setuid bit in the record.
     */
    public static void writeEntryMetadataOf(Path baseDir, Path destinationPath, ArchiveEntry entry) throws ErrnoException, IOException {
        StructStat stat = Os.lstat(destinationPath.toString());
        byte[] metadata = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(827542856).putInt((int) entry.uid).putInt((int) entry.gid).putInt((stat.st_mode & OsConstants.S_IFMT) | (entry.mode & 0xFFF)).array();
        // Symlinks, and files whose xattr cannot be set, keep their metadata in a file named by device and inode.
        boolean writeSidecar = entry.type == 50;
        if (!writeSidecar) {
            writeSidecar = true;
            // On disk, directories always get owner rwx (0700) and files owner read and write
            // (0600), OR'd with the entry's low nine permission bits. An entry mode of 0000
            // therefore gives a file 0600, and setuid, setgid and sticky survive only in the
            // record.
            Os.chmod(destinationPath.toString(), (entry.isDirectory() ? 448 : 384) | (entry.mode & 511));
            try {
                Os.setxattr(destinationPath.toString(),
                        StringDecoder.decode(new byte[]{},
                        ""), metadata, XATTR_FLAG_NONE);
                writeSidecar = false;
            } catch (ErrnoException e) {
                // Only "unsupported" and permission errors fall back to the sidecar file. Any
                // other error propagates.
                if (e.errno != OsConstants.EOPNOTSUPP && e.errno != OsConstants.EPERM && e.errno != OsConstants.EACCES) {
                    throw e;
                }
            }
            // The mtime is set after chmod and setxattr. The path itself is then fsynced so both
            // persist.
            Files.setLastModifiedTime(destinationPath, entry.mtime);
            syncDirectory(destinationPath);
        }
        if (writeSidecar) {
            Files.createDirectories(baseDir.resolve(StringDecoder.decode(new byte[]{}, "")));
            // The sidecar name comes from the lstat taken before any change, so for a symlink it
            // belongs to the link's own inode.
            Path tmpBackup = inodePath(baseDir, stat);
            try (FileOutputStream stream = new FileOutputStream(tmpBackup.toFile())) {
                stream.write(metadata);
                stream.getFD().sync();
            }
        }
    }

    /**
     * Writes a text file built from the profile into a configuration directory that this method
     * does not create. In installBundle, ensureSubdirs runs first. If the path exists and is not a
     * regular file, it reports and writes nothing.
     */
    public static void writeInfoFile(Path rootPath, DeviceProfile deviceProfile) throws ErrnoException, IOException {
        Path confDir = rootPath.resolve(StringDecoder.decode(new byte[]{},
                ""));
        Path infoFile = confDir.resolve(StringDecoder.decode(new byte[]{}, ""));
        if (Files.exists(infoFile, LinkOption.NOFOLLOW_LINKS) && !Files.isRegularFile(infoFile, LinkOption.NOFOLLOW_LINKS)) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        StringBuilder builder = new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(deviceProfile.sessionId)
                .append(StringDecoder.decode(new byte[]{}, "")).append(deviceProfile.manufacturer)
                .append(StringDecoder.decode(new byte[]{}, "")).append(deviceProfile.brand)
                .append(StringDecoder.decode(new byte[]{}, "")).append(deviceProfile.model)
                .append(StringDecoder.decode(new byte[]{}, "")).append(deviceProfile.product)
                .append(StringDecoder.decode(new byte[]{}, "")).append(deviceProfile.device);
        byte[] content = StringDecoder.decode(new byte[]{93}, "", builder)
                .getBytes(StandardCharsets.UTF_8);
        // Identical content is left alone, so an unchanged profile causes no rewrite, metadata
        // update or sync.
        if (Files.isRegularFile(infoFile, LinkOption.NOFOLLOW_LINKS) && Arrays.equals(content, Files.readAllBytes(infoFile))) return;
        try (FileOutputStream stream = new FileOutputStream(infoFile.toFile())) {
            stream.write(content);
            stream.getFD().sync();
        }
        ArchiveEntry file = new ArchiveEntry(StringDecoder.decode(new byte[]{}, ""));
        file.mode = 420;
        file.uid = 0;
        file.gid = 0;
        writeEntryMetadataOf(rootPath, infoFile, file);
        syncDirectory(confDir);
    }

    /**
     * A port of 0 is accepted without validation, and any other port must pass
     * AppResources.isValidPort. The rest mirrors writeFileAtomically: write a temp file, fsync it,
     * record 0644 root-owned metadata, rename over the target and clean up sidecars. Unlike that
     * method, the target directory is not created here.
     */
    public static void writeVersionFile(File destFile, StatusRecord statusRecord, int port, AppInitializer appInitializer, boolean hasLaunched) throws ErrnoException, IOException {
        if (port != 0 && !AppResources.isValidPort(port)) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        Path rootPath = destFile.toPath();
        Path dirPath = rootPath.resolve(StringDecoder.decode(new byte[]{},
                ""));
        Path destinationPath = dirPath.resolve(StringDecoder.decode(new byte[]{}, ""));
        boolean previousExist = Files.exists(destinationPath, LinkOption.NOFOLLOW_LINKS);
        if (previousExist && !Files.isRegularFile(destinationPath, LinkOption.NOFOLLOW_LINKS)) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{},
                    ""));
            return;
        }
        Path previous = previousExist ? inodePath(rootPath, Os.lstat(destinationPath.toString())) : null;
        boolean committed = false;
        Path tmpPath = Files.createTempFile(dirPath, StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, ""));
        Path tmpBackup = inodePath(rootPath, Os.lstat(tmpPath.toString()));
        try {
            try (FileOutputStream stream = new FileOutputStream(tmpPath.toFile())) {
                StringBuilder builder = new StringBuilder();
                // The boolean is appended as the text "true" or "false", and the port as its
                // decimal digits.
                builder.append(statusRecord.describe())
                        .append(appInitializer.label())
                        .append(StringDecoder.decode(new byte[]{}, ""))
                        .append(port)
                        .append(StringDecoder.decode(new byte[]{}, ""))
                        .append(hasLaunched)
                        .append(StringDecoder.decode(new byte[]{}, ""));
                byte[] content = builder.toString().getBytes(StandardCharsets.UTF_8);
                stream.write(content);
                stream.getFD().sync();
            }
            ArchiveEntry archive = new ArchiveEntry(StringDecoder.decode(new byte[]{}, ""));
            archive.mode = 420;
            archive.uid = 0;
            archive.gid = 0;
            writeEntryMetadataOf(rootPath, tmpPath, archive);
            Files.move(tmpPath, destinationPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            committed = true;
            if (previous != null) Files.deleteIfExists(previous);
            syncDirectory(dirPath);
        } finally {
            Files.deleteIfExists(tmpPath);
            if (!committed) Files.deleteIfExists(tmpBackup);
        }
    }
}
