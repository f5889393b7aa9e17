/*
 * Immutable record of one child document with every field set once in the constructor; a size of
 * -1 must be checked before sizes are added together.
 */
package unnamed;

import android.net.Uri;

/** One child of a picked document folder: its Uri, display name, whether it is a folder, and its size (-1 unknown). */
public final class DocumentEntry {
    public final Uri uri;
    public final String name;
    public final boolean directory;
    public final long size;

    public DocumentEntry(Uri uri, String name, boolean directory, long size) {
        this.uri = uri;
        this.name = name;
        this.directory = directory;
        this.size = size;
    }
}
