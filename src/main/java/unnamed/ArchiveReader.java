/*
 * Parses a tar stream in 512-byte blocks. nextEntry first skips whatever data and padding the
 * previous entry left unread, then reads headers and folds GNU long-name, long-link and pax
 * records into the next real entry. remaining holds the current entry's unread data bytes and
 * padding holds its fill to the block boundary. read() consumes only remaining, so a caller may
 * abandon an entry at any point and the next nextEntry call realigns the stream. A clean end of
 * stream, or an all-zero header, ends the archive with null.
 */
package unnamed;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

/**
 * Reads a tar archive (ustar, with GNU long names 'L'/'K' and pax 'x' path, linkpath and size records):
 * nextEntry() gives the next entry, read() its data.
 */
public final class ArchiveReader implements Closeable {
    public final InputStream in;
    public long remaining;
    public long padding;

    public ArchiveReader(InputStream in) {
        this.in = in;
    }

    public ArchiveEntry nextEntry() throws IOException {
        // Realigns on a header boundary. For example, an entry of 700 bytes with 200 read leaves
        // remaining 500 and padding 324, so 824 bytes are skipped.
        skip(remaining + padding);
        remaining = 0;
        padding = 0;
        // These overrides are reset on every call and apply only to the next regular header found
        // in this loop.
        String longName = null;
        String longLink = null;
        Long paxSize = null;
        byte[] header = new byte[512];
        while (true) {
            if (!readBlock(header)) {
                return null;
            }
            // The first zero block is taken as the end of the archive, and the second one is never
            // read.
            if (isZero(header)) {
                return null;
            }
            int type = header[156] & 0xff;
            long size = parseNumber(header, 124, 12);
            if (type == 'L' || type == 'K' || type == 'x') {
                // Caps extension records at 1 << 20 = 1048576 bytes, so a corrupt size cannot
                // force a huge allocation.
                if (size < 0 || size > 1 << 20) {
                    throw new IOException("bad archive record size " + size);
                }
                byte[] data = new byte[(int) size];
                readFully(data);
                // Skips the record's fill; a 30-byte long name is followed by 482 padding bytes.
                skip(pad(size));
                if (type == 'L') {
                    longName = cString(data, 0, data.length);
                } else if (type == 'K') {
                    longLink = cString(data, 0, data.length);
                } else {
                    // Each pax record is "length key=value\n", and length counts the whole record.
                    // For "16 path=abc/def\n", the digits, space, the 12-character pair and the
                    // newline add up to 2+1+12+1=16, and the substring below drops the newline.
                    String text = new String(data, StandardCharsets.UTF_8);
                    int pos = 0;
                    while (pos < text.length()) {
                        int space = text.indexOf(' ', pos);
                        if (space < 0) break;
                        int length = Integer.parseInt(text.substring(pos, space));
                        String record = text.substring(space + 1, pos + length - 1);
                        int eq = record.indexOf('=');
                        String key = record.substring(0, eq);
                        String value = record.substring(eq + 1);
                        if (key.equals("path")) longName = value;
                        else if (key.equals("linkpath")) longLink = value;
                        else if (key.equals("size")) paxSize = Long.parseLong(value);
                        pos += length;
                    }
                }
                continue;
            }
            // ustar layout: a 100-byte name at offset 0 and a 155-byte prefix at offset 345,
            // joined with a slash when the prefix is not empty.
            String name = cString(header, 0, 100);
            String prefix = cString(header, 345, 155);
            if (!prefix.isEmpty()) {
                name = prefix + "/" + name;
            }
            // A long name from an 'L' or pax record replaces the header name and its prefix
            // entirely.
            ArchiveEntry entry = new ArchiveEntry(longName != null ? longName : name);
            entry.type = type;
            entry.mode = (int) parseNumber(header, 100, 8);
            entry.uid = parseNumber(header, 108, 8);
            entry.gid = parseNumber(header, 116, 8);
            // A pax size wins over the header's 12-byte size field.
            entry.size = paxSize != null ? paxSize : size;
            entry.mtime = FileTime.from(parseNumber(header, 136, 12), TimeUnit.SECONDS);
            entry.linkTarget = longLink != null ? longLink : cString(header, 157, 100);
            // Regular files (NUL for old archives, '0', and '7') carry data. Hard links '1',
            // symlinks '2' and directories '5' are given no data even if their header size is
            // nonzero. Other types, such as devices, keep their stated size.
            boolean hasData = type == 0 || type == '0' || type == '7';
            long dataSize = hasData ? entry.size : (type == '1' || type == '2' || type == '5' ? 0 : entry.size);
            remaining = dataSize;
            padding = pad(dataSize);
            return entry;
        }
    }

    public int read(byte[] buffer) throws IOException {
        // Returns -1 at the entry's end without touching the stream, so the padding is left for
        // nextEntry to skip.
        if (remaining <= 0) {
            return -1;
        }
        // Reads at most what the entry has left; the min with buffer.length keeps the int cast in
        // range.
        int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
        if (read < 0) {
            throw new EOFException("archive ends inside an entry");
        }
        remaining -= read;
        return read;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private static long pad(long size) {
        // Bytes to the next 512 boundary: size 1 gives 511, and sizes 0 and 512 give 0.
        return (512 - (size % 512)) % 512;
    }

    private boolean readBlock(byte[] block) throws IOException {
        int done = 0;
        while (done < block.length) {
            int read = in.read(block, done, block.length - done);
            if (read < 0) {
                // End of stream exactly at a header boundary is a clean end; anywhere inside a
                // header it is an error.
                if (done == 0) return false;
                throw new EOFException("archive ends inside a header");
            }
            done += read;
        }
        return true;
    }

    private void readFully(byte[] data) throws IOException {
        int done = 0;
        while (done < data.length) {
            int read = in.read(data, done, data.length - done);
            if (read < 0) throw new EOFException("archive ends inside a record");
            done += read;
        }
    }

    private void skip(long count) throws IOException {
        byte[] scratch = new byte[8192];
        while (count > 0) {
            int read = in.read(scratch, 0, (int) Math.min(scratch.length, count));
            if (read < 0) throw new EOFException("archive ends inside an entry");
            count -= read;
        }
    }

    private static boolean isZero(byte[] block) {
        for (byte b : block) if (b != 0) return false;
        return true;
    }

    private static String cString(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) end++;
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static long parseNumber(byte[] data, int offset, int length) throws IOException {
        // Base-256 form: the high bit of the first byte marks a big-endian binary value held in
        // the remaining bits of the field.
        if ((data[offset] & 0x80) != 0) {
            long value = data[offset] & 0x7f;
            for (int i = 1; i < length; i++) value = (value << 8) | (data[offset + i] & 0xff);
            return value;
        }
        long value = 0;
        int i = offset;
        int end = offset + length;
        while (i < end && (data[i] == ' ' || data[i] == 0)) i++;
        for (; i < end && data[i] >= '0' && data[i] <= '7'; i++) value = value * 8 + (data[i] - '0');
        // After the digits, only a space or NUL may follow; any other byte, such as '8', throws.
        if (i < end && data[i] != ' ' && data[i] != 0) throw new IOException("bad number in archive header");
        return value;
    }
}
