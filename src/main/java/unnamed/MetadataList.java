/*
 * A mutable cursor into one flatbuffer table: the buffer, the table's position, and its vtable
 * start and size.
 */
package unnamed;

import java.nio.ByteBuffer;

/** The root table of an emoji font's metadata (a flatbuffer), as AppResources.readMetadata finds it. */
public final class MetadataList {
    public ByteBuffer buffer;
    public int position;
    public int vtableStart;
    public int vtableSize;
}
