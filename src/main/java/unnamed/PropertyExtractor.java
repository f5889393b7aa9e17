/*
 * Implements one Function whose behaviour is chosen by the kind byte, so a single class serves as
 * many small mappers and predicates over files, document entries, codecs, addresses, int arrays
 * and paths. Kinds 9, 5 and 3 yield Booleans, kinds 7 and 8 yield a new Placeholder, and the rest
 * read or copy a value from the input.
 */
package unnamed;

import android.media.MediaCodecInfo;
import android.os.Build;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Function;

public final class PropertyExtractor implements Function {

    public final byte kind;

    public PropertyExtractor(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object t) {
        return switch (kind) {
            // Negated: true for entries that are not directories.
            case 9 -> !((FileInfo) t).isDirectory;
            case 8 -> new Placeholder();
            case 7 -> new Placeholder();
            case 6 -> ((DocumentEntry) t).name;
            case 5 -> !((DocumentEntry) t).directory;
            case 4 -> ((MediaCodecInfo) t).getName();
            case 3 -> {
                // On API 29 and later the platform's isSoftwareOnly decides; older releases fall
                // back to matching the lower-cased codec name against three prefixes.
                yield Build.VERSION.SDK_INT >= 29
                        ? ((MediaCodecInfo) t).isSoftwareOnly()
                        : ((MediaCodecInfo) t).getName().toLowerCase(Locale.ROOT).startsWith(
                                StringDecoder.decode(new byte[]{}, ""))
                        || ((MediaCodecInfo) t).getName().toLowerCase(Locale.ROOT).startsWith(
                                StringDecoder.decode(new byte[]{}, ""))
                        || ((MediaCodecInfo) t).getName().toLowerCase(Locale.ROOT).startsWith(
                                StringDecoder.decode(new byte[]{}, ""));
            }
            case 2 -> ((InetAddress) t).getHostAddress();
            // Returns a copy, so callers can change the result without touching the source array.
            case 1 -> ((int[]) t).clone();
            case 0 -> ((Path) t).toString();
            // Any other kind, including negative values, reads FileInfo.path.
            default -> ((FileInfo) t).path;
        };
    }
}
