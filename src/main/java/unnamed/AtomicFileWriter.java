/*
 * Writes a new file by first creating a temporary file inside a directory and then moving it to a
 * free name once the caller has written through its descriptor. The constructor creates and opens
 * the temporary file. commit flushes it, renames it and flushes the directory. close releases the
 * descriptor, removes any leftover temporary file and closes the directory handle passed in, even
 * when an error occurs. The committed flag passes state from commit to close.
 */
package unnamed;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.UUID;

public final class AtomicFileWriter implements Closeable {
    public boolean committed;
    public final DocumentsHelper storage;
    public final ScopedFileTree sourceFile;
    public final DirectoryFd directoryProvider;
    public final String destinationName;
    public final Path tempPath;
    public final ParcelFileDescriptor tempDescriptor;

    public AtomicFileWriter(DocumentsHelper storage, ScopedFileTree sourceFile, DirectoryFd directoryFd, String destinationName) throws ErrnoException, IOException {
        this.storage = storage;
        this.sourceFile = sourceFile;
        this.directoryProvider = directoryFd;
        this.destinationName = destinationName;
        // The random UUID keeps concurrent writers in the same directory from picking the same
        // temporary name.
        this.tempPath = directoryFd.toPath().resolve(StringDecoder.decode(new byte[]{}, "") + UUID.randomUUID() + StringDecoder.decode(new byte[]{}, ""));
        ParcelFileDescriptor openNoFollow = null;
        try {
            // 384 == 0600
            openNoFollow = DocumentsHelper.openNoFollow(this.tempPath, OsConstants.O_CREAT | OsConstants.O_EXCL | OsConstants.O_RDWR, 384);
            DocumentsHelper.setXattrMode(sourceFile.rootDir, directoryFd, this.tempPath, false);
            this.tempDescriptor = openNoFollow;
        } catch (Exception ex) {
            // The caller gets no object to close on failure, so the partly made temporary file is
            // closed and deleted, and the directory handle closed, before rethrowing.
            if (openNoFollow != null) {
                openNoFollow.close();
            }
            Files.deleteIfExists(this.tempPath);
            directoryFd.close();
            throw ex;
        }
    }

    /**
     * Names are tried for n from 0 to 10000: n = 0 is displayName itself, and n = 1 gives a name
     * starting with 1 and ending with displayName.
     */
    public void commit(String displayName) throws ErrnoException, IOException {
        DocumentsHelper.validateName(displayName);
        // The data is flushed before the rename so it is on disk by the time the final name
        // becomes visible.
        Os.fsync(this.tempDescriptor.getFileDescriptor());
        int n = 0;
        // Try the plain name first, then numbered variants until one is free
        while (n <= 10000) {
            String destination = (n == 0) ? (displayName) : (n + StringDecoder.decode(new byte[]{}, "") + displayName);
            DocumentsHelper.validateName(destination);
            try {
                // Files.move without REPLACE_EXISTING throws FileAlreadyExistsException when the
                // target exists, which moves on to the next n.
                Files.move(this.tempPath, directoryProvider.toPath().resolve(destination));
            } catch (FileAlreadyExistsException ex) {
                ++n;
                continue;
            }
            // This is set right after the move, so close treats the writer as committed even if
            // the directory fsync below throws.
            this.committed = true;
            // Flushing the directory makes the rename itself durable.
            Os.fsync(directoryProvider.descriptor.getFileDescriptor());
            storage.notifyChildChanged(sourceFile.rootDescriptor, destinationName);
            DocumentsHelper.joinPath(destinationName, destination);
            return;
        }
        ErrorLogger.log(StringDecoder.decode(new byte[]{}, ""));
    }

    @Override
    public void close() throws IOException {
        Path path = this.tempPath;
        try {
            this.tempDescriptor.close();
            // After a successful move the temporary path no longer exists, so nothing is deleted.
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                if (!this.committed) {
                    AppResources.deleteEntry(this.sourceFile.rootDir.toPath(), path);
                } else {
                    Files.delete(path);
                }
            }
        } catch (Exception ex) {
            // Any failure is wrapped in an IOException, and the finally block still closes the
            // directory handle.
            throw new IOException(StringDecoder.decode(new byte[]{}, ""), ex);
        } finally {
            directoryProvider.close();
        }
    }
}
