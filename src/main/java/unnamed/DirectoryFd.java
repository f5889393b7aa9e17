/*
 * Holds an open, read-only descriptor that open() has confirmed refers to a directory. open() gets
 * the descriptor through DocumentsHelper.openNoFollow. toPath() turns the descriptor number into a
 * Path, and close() releases the descriptor. Checked failures in both methods are rethrown
 * unchecked through sneakyThrow.
 */
package unnamed;

import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import java.io.Closeable;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class DirectoryFd implements Closeable {
	public final ParcelFileDescriptor descriptor;

	public DirectoryFd(ParcelFileDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public static DirectoryFd open(Path path) {
		try {
			var pfd = DocumentsHelper.openNoFollow(path, OsConstants.O_RDONLY, 0);
			// fstat checks the descriptor that was actually opened rather than the path. When it
			// is not a directory, the descriptor is closed before the throw so it is not leaked.
			if (!OsConstants.S_ISDIR(Os.fstat(pfd.getFileDescriptor()).st_mode)) {
				pfd.close();
				throw new NotDirectoryException(path.toString());
			}
			return new DirectoryFd(pfd);
		} catch (Throwable t) {
			// sneakyThrow never returns; the original throwable, such as NotDirectoryException,
			// propagates unchanged. The throw keyword is there only to satisfy the compiler.
			throw sneakyThrow(t);
		}
	}

	public final Path toPath() {
		// The path is rebuilt from the descriptor number on each call, so it refers to the
		// directory only while this object is still open.
		var builder = new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(descriptor.getFd());
		return Paths.get(StringDecoder.decode(new byte[]{64, 66}, "", builder));
	}

	@Override
	public final void close() {
		try {
			descriptor.close();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows any exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
