/*
 * Immutable pairing of a DocumentEntry with its target guest path and its parent's path, fixed at
 * construction.
 */
package unnamed;

/** A file of a picked folder to send to the guest: the entry, its path in the guest and its parent's path. */
public final class DocumentNode {
    public final DocumentEntry entry;
    public final String path;
    public final String parentId;

    public DocumentNode(DocumentEntry entry, String path, String parentId) {
        this.entry = entry;
        this.path = path;
        this.parentId = parentId;
    }
}
