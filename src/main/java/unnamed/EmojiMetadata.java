/*
 * Only a mutable flags word that readers test bit by bit.
 */
package unnamed;

/** What is known of one emoji in a text: its flags (bit 2: excluded). */
public final class EmojiMetadata {
    public int flags;
}
