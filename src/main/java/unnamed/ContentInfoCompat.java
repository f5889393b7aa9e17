/*
 * An immutable wrapper whose content data is all read through its source.
 */
package unnamed;

/** Received content, held by its source. */
public final class ContentInfoCompat {
    public final ContentInfoSource source;

    public ContentInfoCompat(ContentInfoSource source) {
        this.source = source;
    }
}
