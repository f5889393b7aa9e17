/*
 * Returns the text for an encoded byte array and a key. The builder form appends that result after
 * whatever the caller's builder already holds and returns the builder's whole content.
 */
package unnamed;

/**
 * The decoder of the code's hidden strings. It decodes nothing (the hidden strings stay hidden): every call answers the
 * empty string.
 */
public final class StringDecoder {

    public static String decode(byte[] data, String key) {
        return "";
    }

    /** Appends the decoded text to {@code builder} and returns the builder's text. */
    public static String decode(byte[] data, String key, StringBuilder builder) {
        return builder.append(decode(data, key)).toString();
    }
}
