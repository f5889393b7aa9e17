/*
 * Holds a static helper that fsyncs a directory through android.system.Os.
 */
package unnamed;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.nio.file.Path;

/** File-system helpers of the tree copies. */
public final class ArchiveExtractor {
    private ArchiveExtractor() {
    }

    /** Writes a directory's entries to disk, so that renames and new files in it survive a crash. */
    public static void syncDirectory(Path directory) throws ErrnoException {
        // A read-only descriptor is enough to fsync a directory. It is closed in finally even when
        // fsync throws ErrnoException.
        FileDescriptor fd = Os.open(directory.toString(), OsConstants.O_RDONLY, 0);
        try {
            Os.fsync(fd);
        } finally {
            Os.close(fd);
        }
    }
}
