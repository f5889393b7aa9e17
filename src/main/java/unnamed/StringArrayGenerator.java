/*
 * Creates String arrays of the requested length, so that a stream of strings collects into a
 * String[] instead of an Object[].
 */
package unnamed;

import java.util.function.IntFunction;

/** Array factory for {@code Stream.toArray}: a new String array of the asked size. */
public final class StringArrayGenerator implements IntFunction<String[]> {
    public final byte kind;

    public StringArrayGenerator(byte kind) {
        this.kind = kind;
    }

    @Override
    public final String[] apply(int size) {
        return new String[size];
    }
}
