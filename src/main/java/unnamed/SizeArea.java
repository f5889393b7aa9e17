/*
 * Computes a size's area as a long key for sorting sizes.
 */
package unnamed;

import android.util.Size;

import java.util.function.ToLongFunction;

/** A size's pixel count, to sort sizes by area. */
public final class SizeArea implements ToLongFunction<Size> {
    public final byte kind;

    public SizeArea(byte kind) {
        this.kind = kind;
    }

    @Override
    public long applyAsLong(Size size) {
        // Multiplying as long avoids int overflow, for example 50000 × 50000 = 2,500,000,000.
        return (long) size.getWidth() * size.getHeight();
    }
}
