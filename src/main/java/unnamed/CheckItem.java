/*
 * Immutable value describing one environment check. Its key identifies the row across list
 * updates, and the rest feed the row's texts and action.
 */
package unnamed;

/** One environment check: its key, title, summary text with arguments, state and the action it offers. */
public final class CheckItem {
    public final String key;
    public final int label;
    public final int formatRes;
    public final CheckState state;
    public final CheckIcon level;
    public final Object[] arg;

    public CheckItem(String key, int label, int formatRes, CheckState state, CheckIcon level) {
        // Items without summary arguments get an empty array, so arg is never null through this
        // constructor.
        this(key, label, formatRes, state, level, new Object[0]);
    }

    public CheckItem(String key, int label, int formatRes, CheckState state, CheckIcon level, Object[] arg) {
        this.key = key;
        this.label = label;
        this.formatRes = formatRes;
        this.state = state;
        this.level = level;
        this.arg = arg;
    }
}
