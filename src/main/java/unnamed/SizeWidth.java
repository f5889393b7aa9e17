/*
 * Supplies a size's width as an int key for comparators.
 */
package unnamed;

import android.util.Size;

import java.util.function.ToIntFunction;

/** A size's width, the tie-break after its area. */
public final class SizeWidth implements ToIntFunction<Size> {
    public final byte kind;

    public SizeWidth(byte kind) {
        this.kind = kind;
    }

    @Override
    public int applyAsInt(Size size) {
        return size.getWidth();
    }
}
