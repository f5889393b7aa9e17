/*
 * Decompresses gzip through a 64 KiB (65536-byte) input buffer instead of the default size.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** The decompressed stream of the bundle asset (gzip). */
public final class ArchiveStream extends GZIPInputStream {
    public ArchiveStream(InputStream in) throws IOException {
        super(in, 64 * 1024);
    }
}
