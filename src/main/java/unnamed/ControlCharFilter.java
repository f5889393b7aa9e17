/*
 * Matches U+0000..U+001F and U+007F..U+009F, the range Character.isISOControl covers.
 */
package unnamed;

import java.util.function.IntPredicate;

/** True for a control character. */
public final class ControlCharFilter implements IntPredicate {
    @Override
    public boolean test(int ch) {
        return Character.isISOControl(ch);
    }
}
