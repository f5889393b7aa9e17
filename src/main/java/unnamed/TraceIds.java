package unnamed;

/** The trace section ids of the emoji font loading (read before each section begins or ends). */
public final class TraceIds {
    public static final int fontTrace = "EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface".hashCode();

    private TraceIds() {
    }
}
