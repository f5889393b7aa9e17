/*
 * Callback receiving the text, the match's start and end offsets, and metadata.
 */
package unnamed;

/** Decides, for each emoji found in a text, whether it stays an emoji. */
public interface EmojiMatchCallback {
    boolean onFilterMatch(CharSequence text, int start, int end, EmojiMetadata metadata);
}
