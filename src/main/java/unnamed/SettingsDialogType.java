/*
 * Names the settings the tutorial walks through. Each one carries the key of its environment
 * check, a title string resource and a label string resource.
 */
package unnamed;

import com.dalbelix.app.x86_64.R;

/** The two settings the environment tutorial explains: developer options, and the child-process limit under them. */
public enum SettingsDialogType {
    DEVELOPER(StringDecoder.decode(new byte[]{}, ""), R.string.tutorial_developer_title, R.string.check_developer_options),
    CHILD(StringDecoder.decode(new byte[]{}, ""), R.string.tutorial_child_title, R.string.check_child_processes);

    /** The key of the environment check this setting belongs to (hidden, like the keys of the checks). */
    public final String key;
    /**
     * String resource ids for the tutorial page's title and the check's label.
     */
    public final int titleRes;
    public final int labelRes;

    SettingsDialogType(String key, int titleRes, int labelRes) {
        this.key = key;
        this.titleRes = titleRes;
        this.labelRes = labelRes;
    }
}
