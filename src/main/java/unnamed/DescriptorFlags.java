/*
 * Non-instantiable holder of a static helper that sets descriptor flags through android.system.Os.
 */
package unnamed;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;

/** Descriptor flag helper of the shared-files code. */
public final class DescriptorFlags {
    private DescriptorFlags() {
    }

    /** Marks the descriptor close-on-exec, so started processes do not inherit it. */
    public static void setCloseOnExec(FileDescriptor fd) throws ErrnoException {
        // F_SETFD replaces the descriptor flags with FD_CLOEXEC; a failure surfaces as
        // ErrnoException.
        Os.fcntlInt(fd, OsConstants.F_SETFD, OsConstants.FD_CLOEXEC);
    }
}
