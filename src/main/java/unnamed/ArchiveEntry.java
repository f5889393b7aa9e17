/*
 * A plain mutable record that ArchiveReader.nextEntry fills. isDirectory accepts either the tar
 * directory type '5' or a name that ends in a slash.
 */
package unnamed;

import java.nio.file.attribute.FileTime;

/** One entry of the bundle archive (tar): name, type flag, size, link target, mode, owner and time. */
public final class ArchiveEntry {
    public String name;
    public int type;
    public long size;
    public String linkTarget;
    public int mode;
    public long uid;
    public long gid;
    public FileTime mtime;

    public ArchiveEntry(String name) {
        this.name = name;
    }

    public boolean isDirectory() {
        return type == '5' || name.endsWith("/");
    }
}
