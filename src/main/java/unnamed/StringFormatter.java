/*
 * Joins a prefix and a number, so withIndex(3, "vm") returns "vm3".
 */
package unnamed;

public final class StringFormatter {
    private StringFormatter() {
    }

    /** The prefix followed by the number. */
    public static String withIndex(int index, String prefix) {
        return prefix + index;
    }
}
