/*
 * Supports a documents provider over each VM's shared files by checking names and paths, opening
 * files without following symbolic links, duplicating descriptors, building root and document ids,
 * and sending change notifications. The static entries table holds one lock state per VM id and
 * keeps two kinds of holders apart: a shared lease, tied to one thread, and verified handles,
 * which are granted only while no thread owns a lease and the stored identity and version still
 * match the caller's record. openSharedDescriptor takes a verified handle, walks down from the app
 * files directory one directory descriptor at a time, and can create and tag the guest directory
 * through setXattrMode. It then hands the lock and descriptors to a ScopedFileTree, or closes what
 * it opened and releases the lock on failure.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import com.dalbelix.app.x86_64.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;

public final class DocumentsHelper {

    public final Context appContext;

    public DocumentsHelper(Context context) {
        // Keeps the application context rather than the caller's, so holding this helper does not
        // pin a shorter-lived context.
        this.appContext = context.getApplicationContext();
    }

    /**
     * A null path, or one longer than 4096 characters, is reported and the method returns without
     * checking parts; an empty path passes with no checks at all.
     */
    public static void validatePathList(String path) {
        if (path == null || path.length() > 4096) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        if (!path.isEmpty()) {
            // The limit of -1 keeps trailing and adjacent empty parts, so a path with a doubled or
            // trailing separator hands an empty part to validateName, which reports it.
            for (String part : path.split(StringDecoder.decode(new byte[]{88}, ""), -1)) {
                validateName(part);
            }
        }
    }

    /**
     * Returns everything before the last '/', or an empty string when there is none; for example
     * "a/b/c" gives "a/b" and "c" gives "".
     */
    public static String parentOf(String path) {
        final int index;
        index = path.lastIndexOf('/');
        return index < 0 ? "" : path.substring(0, index);
    }

    public static void setXattrMode(
            DirectoryFd rootFd,
            DirectoryFd metadataParentFd,
            Path targetPath,
            boolean isDirectory
    ) throws ErrnoException, IOException {
        final byte[] metadata;
        metadata = AppResources.readOrCreateMetadata(
                rootFd.toPath(),
                metadataParentFd.toPath()
        );
        // Writes the file type and permission bits as a little-endian int at byte offset 12, for
        // example S_IFDIR | 0770 for a directory; wrap shares the array, so metadata itself
        // changes, and it must be at least 16 bytes long.
        ByteBuffer
                .wrap(metadata)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(
                        12,
                        isDirectory
                                ? (OsConstants.S_IFDIR | 0770)
                                : (OsConstants.S_IFREG | 0660)
                );

        // Directories are opened read-only because a directory cannot be opened for writing; the
        // permission argument is 0 because no creation flag is passed.
        try (final var targetFd = openNoFollow(
                targetPath,
                isDirectory ? OsConstants.O_RDONLY : OsConstants.O_RDWR,
                0
        )) {
            final StructStat stat;
            stat = Os.fstat(targetFd.getFileDescriptor());
            final boolean isMatch;
            isMatch = isDirectory
                    ? OsConstants.S_ISDIR(stat.st_mode)
                    : OsConstants.S_ISREG(stat.st_mode);
            // The type is checked on the opened descriptor, so a FIFO, or a directory where a file
            // was expected, is rejected before its mode is changed.
            if (!isMatch) {
                throw new IOException(StringDecoder.decode(new byte[]{}, ""));
            }
            Os.fchmod(targetFd.getFileDescriptor(), isDirectory ? 0770 : 0660);

            final String fdPath;
            // Combines a decoded prefix with the descriptor's number to form the path that
            // setxattr receives.
            fdPath = StringDecoder.decode(new byte[]{}, "") + targetFd.getFd();
            final Path fallbackPath;
            // The side file is named by statKey, so it follows the file's device and inode rather
            // than its name.
            fallbackPath = rootFd
                    .toPath()
                    .resolve(StringDecoder.decode(new byte[]{}, "").concat(statKey(stat)));
            try {
                Os.setxattr(
                        fdPath,
                        StringDecoder.decode(new byte[]{}, ""),
                        metadata,
                        0
                );
                // After the attribute is stored, any earlier side file for the same inode is
                // removed, so only one copy of the metadata remains.
                Files.deleteIfExists(fallbackPath);
            } catch (final ErrnoException error) {
                // Without usable extended attributes the metadata goes to a side file.
                final boolean supported;
                // Only these three errnos fall back to the side file; any other error propagates.
                supported = error.errno == OsConstants.EOPNOTSUPP
                        || error.errno == OsConstants.EACCES
                        || error.errno == OsConstants.EPERM;
                if (!supported) {
                    throw error;
                }
                // Parent directories are created first; Files.write replaces the contents of an
                // existing side file.
                Files.createDirectories(fallbackPath.getParent());
                Files.write(fallbackPath, metadata);
            }
        }
    }

    /**
     * O_NOFOLLOW makes the open fail with ELOOP when the final component is a symbolic link, and
     * O_NONBLOCK keeps the open of a FIFO from waiting. The caller receives an independent
     * duplicate and must close it.
     */
    public static ParcelFileDescriptor openNoFollow(
            Path targetPath,
            int requestedMode,
            int permissions
    ) throws ErrnoException {
        final int type;
        type = requestedMode | OsConstants.O_NOFOLLOW | OsConstants.O_NONBLOCK;
        final FileDescriptor targetFd;
        // 0x80000 is O_CLOEXEC.
        targetFd = Os.open(
                targetPath.toString(),
                0x80000 | type,
                permissions
        );
        try {
            // Only requestedMode is passed on, so dupDescriptor sees the caller's access bits and
            // not the flags added here.
            return dupDescriptor(targetFd, requestedMode);
        } finally {
            // The raw descriptor is closed whether duplication succeeds or throws, so it never
            // leaks.
            Os.close(targetFd);
        }
    }

    /**
     * On API 30 and later, returns the duplicate with close-on-exec set. Earlier releases accept
     * only regular files and directories and reopen through a path built from the duplicate's
     * number. Any failure is rethrown unchanged through sneakyThrow, so checked errors escape
     * although none are declared.
     */
    public static ParcelFileDescriptor dupDescriptor(
            FileDescriptor sourceFd,
            int requestedMode
    ) {
        try {
            final ParcelFileDescriptor duplicate = ParcelFileDescriptor.dup(sourceFd);
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    final FileDescriptor duplicateFd = duplicate.getFileDescriptor();
                    DescriptorFlags.setCloseOnExec(duplicateFd);
                    return duplicate;
                }

                final int duplicateType;
                duplicateType = Os.fstat(duplicate.getFileDescriptor()).st_mode;
                final boolean acceptedType = OsConstants.S_ISREG(duplicateType)
                        || OsConstants.S_ISDIR(duplicateType);
                if (!acceptedType) {
                    throw new IOException(StringDecoder.decode(new byte[]{}, ""));
                }

                // Older releases reopen the descriptor through its path to get a fresh one.
                final int accessMode;
                // For example, O_RDWR | O_CREAT masked with O_ACCMODE leaves O_RDWR, which gives
                // MODE_READ_WRITE; O_RDONLY and any other value fall through to MODE_READ_ONLY.
                accessMode = requestedMode & OsConstants.O_ACCMODE;
                final int parcelMode;
                parcelMode = accessMode == OsConstants.O_RDWR
                        ? ParcelFileDescriptor.MODE_READ_WRITE
                        : accessMode == OsConstants.O_WRONLY
                        ? ParcelFileDescriptor.MODE_WRITE_ONLY
                        : ParcelFileDescriptor.MODE_READ_ONLY;
                try {
                    return ParcelFileDescriptor.open(
                            new File(StringDecoder.decode(new byte[]{}, "") + duplicate.getFd()),
                            parcelMode
                    );
                } finally {
                    // The reopened descriptor is separate from the duplicate, so the temporary
                    // duplicate is closed whether the reopen succeeds or fails.
                    duplicate.close();
                }
            } catch (final Exception error) {
                duplicate.close();
                throw error;
            }
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static String joinPath(String parentPath, String leafName) {
        // An empty parent returns leafName alone, so a top-level child gets no leading separator.
        if (parentPath.isEmpty()) {
            return leafName;
        }
        return new StringBuilder(parentPath)
                .append(StringDecoder.decode(new byte[]{}, ""))
                .append(leafName)
                .toString();
    }

    /**
     * Derived from the package name; the roots URI and the child-documents URI both use it, so
     * they stay consistent.
     */
    public static String rootId(Context context) {
        final var builder = new StringBuilder().append(context.getPackageName());
        return StringDecoder.decode(new byte[]{}, "", builder);
    }

    /**
     * Both values are printed as unsigned hex, so negative longs read as large numbers; for
     * example st_dev 2051 gives "803" and st_ino -1 gives "ffffffffffffffff".
     */
    public static String statKey(StructStat stat) {
        return Long.toUnsignedString(
                stat.st_dev,
                16
        ) + StringDecoder.decode(new byte[]{}, "") + Long.toUnsignedString(stat.st_ino, 16);
    }

    public static String fileName(String documentId) {
        // Keeps the part after the last '/', or the whole id when there is none; an id ending in
        // '/' gives "".
        return documentId.substring(documentId.lastIndexOf('/') + 1);
    }

    public static void notifyRootsChanged(Context context) {
        context
                .getContentResolver()
                .notifyChange(
                        DocumentsContract.buildRootsUri(DocumentsHelper.rootId(context)),
                        null
                );
    }

    /**
     * Granted only while no verified handle is outstanding and the lease is unowned or owned by
     * the calling thread. Re-entry by that thread increments leaseCount, and any refusal throws
     * shared_in_use.
     */
    public static LockHandle acquireSharedLease(String vmId) throws ErrorCodeException {
        synchronized (entries) {
            final LockState lock;
            lock = entries.computeIfAbsent(vmId, LockState::new);
            if (lock.verifiedCount == 0 && (lock.owner == null || lock.owner == Thread.currentThread())) {
                lock.owner = Thread.currentThread();
                lock.leaseCount += 1;
                return new LockHandle(lock, true);
            }
            throw new ErrorCodeException(R.string.shared_in_use);
        }
    }

    /**
     * Guarded by its own monitor; a lock state is created the first time a VM id is seen, and no
     * method in this class removes one.
     */
    public static final HashMap<String, LockState> entries = new HashMap<>();

    /**
     * Fails with files_busy while any thread owns the lease, and with shared_identity_changed when
     * the stored identity or version differs from the caller's record. loadIdentity runs inside
     * the monitor, so the comparison and the increment of verifiedCount happen as one step.
     */
    public final LockHandle acquireVerified(SharedFileRecord sharedRecord) throws ErrorCodeException {
        synchronized (entries) {
            final LockState lock;
            lock = entries.computeIfAbsent(sharedRecord.vmId, LockState::new);
            if (lock.owner != null) {
                throw new ErrorCodeException(R.string.files_busy);
            }

            final SharedFileRecord record;
            record = loadIdentity(sharedRecord.vmId);
            if (record.identity.equals(sharedRecord.identity) && record.version == sharedRecord.version) {
                lock.verifiedCount += 1;
                return new LockHandle(lock, false);
            }
            throw new ErrorCodeException(R.string.shared_identity_changed);
        }
    }

    /**
     * A VM that is no longer known is reported as an identity change. The version comes from
     * private preferences keyed by the VM id and defaults to 100 when none is stored.
     */
    public final SharedFileRecord loadIdentity(String vmId) throws ErrorCodeException {
        final DeviceProfile initialConfig;
        initialConfig = VmRepository.getInstance(appContext).getVm(vmId);
        if (initialConfig == null) {
            throw new ErrorCodeException(R.string.shared_identity_changed);
        }
        final SharedPreferences prefs;
        prefs = appContext.getSharedPreferences(StringDecoder.decode(new byte[]{}, ""), Context.MODE_PRIVATE);
        return new SharedFileRecord(
                initialConfig.userId,
                prefs.getInt(vmId, 100),
                initialConfig.sessionId
        );
    }

    public final void notifyChildChanged(SharedFileRecord identity, String documentId) {
        appContext
                .getContentResolver()
                .notifyChange(
                        DocumentsContract.buildChildDocumentsUri(
                                DocumentsHelper.rootId(appContext),
                                identity.toDocumentId(documentId)
                        ),
                        null
                );
    }

    /**
     * Reports, without throwing, a name that is null or empty, that equals either of two decoded
     * strings, that starts with a decoded prefix, that matches a decoded pattern, or that exceeds
     * 240 UTF-8 bytes. Because the limit counts bytes, 100 three-byte characters (300 bytes) fail.
     */
    public static void validateName(String candidate) {
        if (candidate == null
                || candidate.isEmpty()
                || candidate.equals(StringDecoder.decode(new byte[]{}, ""))
                || candidate.equals(StringDecoder.decode(new byte[]{}, ""))
                || candidate.startsWith(StringDecoder.decode(new byte[]{}, ""))
                || candidate.matches(StringDecoder.decode(new byte[]{}, ""))
                || candidate.getBytes(StandardCharsets.UTF_8).length > 240) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
        }
    }

    public final ScopedFileTree openSharedDescriptor(SharedFileRecord identity, boolean createDirectories) {
        try {
            final LockHandle lock;
            // The verified handle is taken first; every failure path below releases it, and on
            // success it passes to ScopedFileTree.
            lock = acquireVerified(identity);
            DirectoryFd rootFd = null;
            DirectoryFd metadataFd = null;
            Exception failure;
            attempt:
            {
                final DirectoryFd guestFd;
                try {
                    rootFd = DirectoryFd.open(appContext.getFilesDir().toPath());
                    // Opens each level relative to the current one and then closes the previous
                    // level, so at most one descriptor from this chain is held at a time.
                    for (final String name : new String[]{
                            StringDecoder.decode(new byte[]{}, ""),
                            identity.vmId,
                            StringDecoder.decode(new byte[]{}, "")
                    }) {
                        final DirectoryFd nextFd;
                        nextFd = DirectoryFd.open(rootFd.toPath().resolve(name));
                        rootFd.close();
                        rootFd = nextFd;
                    }

                    // Starts from a duplicate of rootFd, so this walk can close its own
                    // descriptors while rootFd stays open for the ScopedFileTree.
                    metadataFd = new DirectoryFd(
                            dupDescriptor(
                                    rootFd.descriptor.getFileDescriptor(),
                                    OsConstants.O_RDONLY
                            )
                    );
                    final String[] components;
                    components = (StringDecoder.decode(new byte[]{}, "") + identity.version
                            + StringDecoder.decode(new byte[]{}, ""))
                            .split(StringDecoder.decode(new byte[]{}, ""));
                    for (final String component : components) {
                        final DirectoryFd nextFd;
                        try {
                            nextFd = DirectoryFd.open(metadataFd.toPath().resolve(component));
                        } catch (final Exception error) {
                            // Any failure to open a version component is reported as
                            // shared_not_ready in place of the underlying error.
                            throw new ErrorCodeException(R.string.shared_not_ready);
                        }
                        metadataFd.close();
                        metadataFd = nextFd;
                    }

                    final Path guestPath;
                    guestPath = metadataFd.toPath().resolve(StringDecoder.decode(new byte[]{}, ""));
                    // Creates the directory only when asked and only when nothing exists there,
                    // not even a dangling link. If another caller creates it first, the
                    // FileAlreadyExistsException is ignored and setXattrMode is skipped.
                    if (createDirectories && !Files.exists(guestPath, LinkOption.NOFOLLOW_LINKS)) {
                        try {
                            Files.createDirectory(guestPath);
                            setXattrMode(rootFd, metadataFd, guestPath, true);
                        } catch (final FileAlreadyExistsException ignored) {
                        }
                    }

                    guestFd = DirectoryFd.open(metadataFd.toPath().resolve(StringDecoder.decode(new byte[]{}, "")));
                    metadataFd.close();
                } catch (final Exception error) {
                    failure = error;
                    // Jumps to cleanup with whatever descriptors are open at that point.
                    break attempt;
                }
                try {
                    return new ScopedFileTree(this, identity, lock, rootFd, guestFd);
                } catch (final Exception error) {
                    failure = error;
                    // Reuses metadataFd to hold guestFd, so the shared cleanup below closes it.
                    metadataFd = guestFd;
                }
            }

            // Cleanup closes metadataFd, then rootFd, then the lock. If a close throws, the
            // remaining items are still released and that error replaces failure.
            if (metadataFd != null) {
                try {
                    metadataFd.close();
                } catch (final Throwable closeError) {
                    if (rootFd != null) {
                        try {
                            rootFd.close();
                        } catch (final Throwable rootCloseError) {
                            lock.close();
                            throw rootCloseError;
                        }
                    }
                    lock.close();
                    throw closeError;
                }
            }
            if (rootFd != null) {
                try {
                    rootFd.close();
                } catch (final Throwable closeError) {
                    lock.close();
                    throw closeError;
                }
            }
            lock.close();
            throw failure;
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast is never checked; the RuntimeException return type lets
        // callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
