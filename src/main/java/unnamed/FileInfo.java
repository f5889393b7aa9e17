/*
 * Stores a snapshot of one stat result: name, path, an identity key built from device and inode,
 * whether it is a directory, its size and its modification time in milliseconds.
 */
package unnamed;

import android.system.OsConstants;
import android.system.StructStat;

public final class FileInfo {
    public final String path;
    public final String name;
    public final String fileKey;
    public final long size;
    public final long lastModified;
    public final boolean isDirectory;

    public FileInfo(String fileName, String filePath, StructStat stat) {
        path = filePath;
        name = fileName;
        // Key built from device and inode numbers in hex
        String hexDev = Long.toUnsignedString(stat.st_dev, 16);
        String hexIno = Long.toUnsignedString(stat.st_ino, 16);
        // Unsigned hex keeps negative stat values free of a minus sign, so -1 becomes
        // "ffffffffffffffff"; the key is device hex, then the decoded separator, then inode hex.
        fileKey = hexDev + StringDecoder.decode(new byte[] { 118 }, "") + hexIno;
        isDirectory = OsConstants.S_ISDIR(stat.st_mode);
        // Directories always report size 0.
        size = isDirectory ? 0 : stat.st_size;
        // Seconds become milliseconds, so 1,000 s becomes 1,000,000 ms.
        lastModified = stat.st_mtime * 1000L;
    }
}
