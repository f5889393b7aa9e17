/*
 * Immutable record of one scanned source document, set once in the constructor; path is relative
 * to the import root rather than absolute, and size belongs to the document at uri.
 */
package unnamed;

import android.net.Uri;

/** A source document found while scanning an import: its Uri, path below the import root, name, kind and size. */
public final class DocumentInfo {
    public final Uri uri;
    public final String path;
    public final String name;
    public final boolean isDirectory;
    public final long size;

    public DocumentInfo(Uri uri, String path, String name, boolean isDirectory, long size) {
        this.uri = uri;
        this.path = path;
        this.name = name;
        this.isDirectory = isDirectory;
        this.size = size;
    }
}
