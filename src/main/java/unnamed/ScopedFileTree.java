/*
 * Performs document-style operations (list, stat, create, open, rename, delete) on paths relative
 * to a root directory descriptor, resolving each relative path by walking it one component at a
 * time through openPath. Each mutating method opens the parent directory, acts on one named entry
 * inside it, and then calls notifyChildChanged on pathUtil with the parent path. Identity checks
 * compare a FileInfo's fileKey against a key built from the device and inode numbers of a fresh
 * lstat. close releases rootFd, rootDir and rootLease in that order, and each later step runs even
 * if an earlier one throws.
 */
package unnamed;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import com.dalbelix.app.x86_64.R;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Tree operations rooted at a pinned directory fd.
 *
 * <p>Mutations here notify the parent path of the changed entry.
 */
public final class ScopedFileTree implements Closeable {
    public final DocumentsHelper pathUtil;
    public final SharedFileRecord rootDescriptor;
    public final LockHandle rootLease;
    public final DirectoryFd rootDir;
    public final DirectoryFd rootFd;

    public ScopedFileTree(DocumentsHelper pathUtil, SharedFileRecord rootDescriptor,
                          LockHandle rootLease, DirectoryFd rootDir, DirectoryFd rootFd) {
        this.pathUtil = pathUtil;
        this.rootDescriptor = rootDescriptor;
        this.rootLease = rootLease;
        this.rootDir = rootDir;
        this.rootFd = rootFd;
    }

    /**
     * Skips entries whose names start with a decoded prefix, entries that validateName rejects,
     * entries removed between listing and lstat, and anything that is neither a directory nor a
     * regular file. Because lstat does not follow links, symbolic links are dropped rather than
     * resolved.
     */
    public static ArrayList<FileInfo> listEntries(DirectoryFd dirFd, String parentPath)
            throws ErrnoException, IOException {
        var dirPathMethod = dirFd.toPath();
        try (var stream = Files.newDirectoryStream(dirPathMethod)) {
            var parts = new ArrayList<FileInfo>();
            for (var entry : stream) {
                var name = entry.getFileName().toString();
                if (name.startsWith(StringDecoder.decode(new byte[]{},
                        ""))) {
                    continue;
                }
                try {
                    DocumentsHelper.validateName(name);
                    var st = Os.lstat(entry.toString());
                    if (!OsConstants.S_ISDIR(st.st_mode) && !OsConstants.S_ISREG(st.st_mode)) {
                        continue;
                    }
                    var childPath = DocumentsHelper.joinPath(parentPath, name);
                    parts.add(new FileInfo(name, childPath, st));
                } catch (ErrnoException e) {
                    // ENOENT means the entry vanished after the stream produced it; any other
                    // errno aborts the whole listing.
                    if (e.errno != OsConstants.ENOENT) {
                        throw e;
                    }
                } catch (IllegalArgumentException ignored) {
                    // Skip invalid names.
                }
            }
            // Directories sort first because true is reversed ahead of false, then names use
            // String ordering, so a directory "a" plus files "b.txt" and "A.txt" give "a",
            // "A.txt", "b.txt", since 'A' (65) sorts before 'b' (98).
            parts.sort(Comparator.comparing((FileInfo info) -> info.isDirectory, Comparator.reverseOrder())
                    .thenComparing(info -> info.name));
            return parts;
        }
    }

    /**
     * The key joins the hex device number, a decoded separator and the hex inode number, so st_dev
     * 0x10 and st_ino 255 give "10", the separator, then "ff". A different key or directory flag
     * means the entry was replaced, and the method throws.
     */
    public static void verifyEntry(FileInfo filePart, StructStat st) throws ErrorCodeException {
        var key = Long.toUnsignedString(st.st_dev, 16)
                + StringDecoder.decode(new byte[]{}, "")
                + Long.toUnsignedString(st.st_ino, 16);
        var isDirectory = OsConstants.S_ISDIR(st.st_mode);
        if (!key.equals(filePart.fileKey) || isDirectory != filePart.isDirectory) {
            throw new ErrorCodeException(R.string.shared_file_unavailable);
        }
    }

    /**
     * Uses lstat, so a symbolic link is removed itself and its target is left alone. expectedEntry
     * is checked only for the top-level entry; recursive calls pass null. A directory's children
     * are deleted depth-first before the directory, because Files.delete fails on a non-empty
     * directory.
     */
    public final void deleteRecursive(DirectoryFd parent, String name, FileInfo expectedEntry)
            throws ErrnoException, IOException {
        var childPath = parent.toPath().resolve(name);
        var st = Os.lstat(childPath.toString());
        if (expectedEntry != null) {
            var currentKey = Long.toUnsignedString(st.st_dev, 16)
                    + StringDecoder.decode(new byte[]{}, "")
                    + Long.toUnsignedString(st.st_ino, 16);
            if (!expectedEntry.fileKey.equals(currentKey) || expectedEntry.isDirectory != OsConstants.S_ISDIR(st.st_mode)) {
                throw new ErrorCodeException(R.string.shared_delete_changed);
            }
        }
        if (OsConstants.S_ISDIR(st.st_mode)) {
            // The child directory is opened and passed as the parent of the recursive calls, so
            // nested names resolve under the opened directory.
            try (var childFd = DirectoryFd.open(parent.toPath().resolve(name));
                 var stream = Files.newDirectoryStream(childFd.toPath())) {
                for (var child : stream) {
                    deleteRecursive(childFd, child.getFileName().toString(), null);
                }
            }
        }
        Files.delete(childPath);
        // Drop the per-inode entry under rootDir once no other link remains.
        if (st.st_nlink <= 1 || OsConstants.S_ISDIR(st.st_mode)) {
            var metaPath = rootDir.toPath()
                    .resolve(StringDecoder.decode(new byte[]{}, "").concat(DocumentsHelper.statKey(st)));
            Files.deleteIfExists(metaPath);
        }
    }

    /**
     * Validates the path, then passes rootFd's descriptor to dupDescriptor with O_RDONLY and walks
     * from that result, so the walk never closes rootFd. An empty path returns the root copy
     * itself. Each step opens the next component before closing the previous one. The caller owns
     * and must close the returned DirectoryFd; on failure the current one is closed and the
     * exception rethrown.
     */
    public final DirectoryFd openPath(String relativePath) {
        DocumentsHelper.validatePathList(relativePath);
        var rootPath = DocumentsHelper.dupDescriptor(rootFd.descriptor.getFileDescriptor(),
                OsConstants.O_RDONLY);
        var currentDir = new DirectoryFd(rootPath);
        try {
            if (!relativePath.isEmpty()) {
                var parts = relativePath.split(StringDecoder.decode(new byte[]{87}, ""));
                for (var part : parts) {
                    var nextPath = currentDir.toPath().resolve(part);
                    var nextDir = DirectoryFd.open(nextPath);
                    currentDir.close();
                    currentDir = nextDir;
                }
            }
        } catch (Exception e) {
            currentDir.close();
            throw e;
        }
        return currentDir;
    }

    /**
     * An empty path names the root, which is reported and left in place. The notification runs
     * only after the parent descriptor has closed and the delete succeeded.
     */
    public final void delete(String filePath) throws ErrnoException, IOException {
        if (filePath.isEmpty()) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        try (var parentFd = openPath(DocumentsHelper.parentOf(filePath))) {
            deleteRecursive(parentFd, DocumentsHelper.fileName(filePath), null);
        }
        pathUtil.notifyChildChanged(rootDescriptor, DocumentsHelper.parentOf(filePath));
    }

    /**
     * Tries displayName, then index plus a decoded separator plus displayName for index 1 to
     * 10000, which is 10001 attempts in all. A name that already exists moves on to the next
     * candidate. Files are created with O_CREAT|O_EXCL and mode 0600, so an existing file is never
     * opened. Returns the joined path of the first name created, or throws IOException when every
     * candidate is taken.
     */
    public final String createEntry(String parentPath, String displayName, boolean isDirectory) {
        try {
            DocumentsHelper.validateName(displayName);
            try (var parentFd = openPath(parentPath)) {
                for (var index = 0; index <= 10000; index++) {
                    var candidate = index == 0
                            ? displayName
                            : index + StringDecoder.decode(new byte[]{}, "") + displayName;
                    DocumentsHelper.validateName(candidate);
                    var candidatePath = parentFd.toPath().resolve(candidate);
                    try {
                        if (isDirectory) {
                            Files.createDirectory(candidatePath);
                        } else {
                            var pfd = DocumentsHelper.openNoFollow(candidatePath,
                                    OsConstants.O_CREAT | OsConstants.O_EXCL | OsConstants.O_RDWR, 0600);
                            if (pfd != null) {
                                pfd.close();
                            }
                        }
                        DocumentsHelper.setXattrMode(rootDir, parentFd, candidatePath, isDirectory);
                        pathUtil.notifyChildChanged(rootDescriptor, parentPath);
                        return DocumentsHelper.joinPath(parentPath, candidate);
                    } catch (FileAlreadyExistsException ignored) {
                        // Try next candidate.
                    } catch (ErrnoException e) {
                        if (e.errno == OsConstants.EEXIST) {
                            // Try next candidate.
                        } else {
                            throw e;
                        }
                    }
                }
                throw new IOException(StringDecoder.decode(new byte[]{},
                        ""));
            }
        } catch (Throwable failure1) {
            // rethrow lets any checked exception escape unchanged although createEntry declares
            // none.
            throw rethrow(failure1);
        }
    }

    /**
     * Like delete, except that folderItem must still match the current entry's key and type, or
     * shared_delete_changed is thrown before anything is removed.
     */
    public final void deleteEntry(FileInfo folderItem) throws ErrnoException, IOException {
        var filePath = folderItem.path;
        if (filePath.isEmpty()) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        try (var parentFd = openPath(DocumentsHelper.parentOf(filePath))) {
            deleteRecursive(parentFd, DocumentsHelper.fileName(filePath), folderItem);
        }
        pathUtil.notifyChildChanged(rootDescriptor, DocumentsHelper.parentOf(filePath));
    }

    /**
     * fstat checks the descriptor that was actually opened rather than the path again, so a
     * non-regular file is closed and rejected. An empty path is reported and returns null.
     */
    public final ParcelFileDescriptor openFile(int flags, String filePath) throws ErrnoException, IOException {
        if (filePath.isEmpty()) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{},
                    ""));
            return null;
        }
        try (var parentFd = openPath(DocumentsHelper.parentOf(filePath))) {
            var name = DocumentsHelper.fileName(filePath);
            var targetPath = parentFd.toPath().resolve(name);
            var pfd = DocumentsHelper.openNoFollow(targetPath, flags, 0600);
            var st = Os.fstat(pfd.getFileDescriptor());
            if (!OsConstants.S_ISREG(st.st_mode)) {
                pfd.close();
                throw new IOException(StringDecoder.decode(new byte[]{}, ""));
            }
            return pfd;
        }
    }

    /**
     * An empty path describes the root through fstat on rootFd, with a decoded name and an empty
     * path. Other paths are lstat'ed, and only directories and regular files are accepted.
     */
    public final FileInfo statEntry(String filePath) throws ErrnoException, IOException {
        if (filePath.isEmpty()) {
            var st = Os.fstat(rootFd.descriptor.getFileDescriptor());
            return new FileInfo(StringDecoder.decode(new byte[]{},
                    ""), "", st);
        }
        try (var parentFd = openPath(DocumentsHelper.parentOf(filePath))) {
            var targetPath = parentFd.toPath().resolve(DocumentsHelper.fileName(filePath));
            var st = Os.lstat(targetPath.toString());
            if (!OsConstants.S_ISDIR(st.st_mode) && !OsConstants.S_ISREG(st.st_mode)) {
                throw new IOException(StringDecoder.decode(new byte[]{}, ""));
            }
            return new FileInfo(DocumentsHelper.fileName(filePath), filePath, st);
        }
    }

    /**
     * statEntry runs only for its check that the source exists and is a directory or regular file;
     * its result is discarded. The target is tested without following links, and Files.move
     * without REPLACE_EXISTING also refuses an existing target. The move stays within the same
     * parent, and the new relative path is returned.
     */
    public final String renameEntry(String filePath, String newName) throws ErrnoException, IOException {
        if (filePath.isEmpty()) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return null;
        }
        DocumentsHelper.validateName(newName);
        statEntry(filePath);
        try (var parentFd = openPath(DocumentsHelper.parentOf(filePath))) {
            var source = parentFd.toPath().resolve(DocumentsHelper.fileName(filePath));
            var target = parentFd.toPath().resolve(newName);
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new FileAlreadyExistsException(newName);
            }
            Files.move(source, target);
        }
        pathUtil.notifyChildChanged(rootDescriptor, DocumentsHelper.parentOf(filePath));
        return DocumentsHelper.joinPath(DocumentsHelper.parentOf(filePath), newName);
    }

    /**
     * The unchecked cast to T lets callers throw a checked Throwable without declaring it; the
     * RuntimeException return type exists only so that callers can write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * The nested finally blocks close rootFd, then rootDir, then rootLease, so a failure in one
     * close still releases the rest.
     */
    @Override
    public final void close() {
        try {
            rootFd.close();
        } finally {
            try {
                rootDir.close();
            } finally {
                rootLease.close();
            }
        }
    }
}
