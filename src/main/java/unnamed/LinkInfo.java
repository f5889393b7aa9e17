/*
 * Single-entry enum whose link is decoded once, when the enum class initialises.
 */
package unnamed;

import com.dalbelix.app.x86_64.R;

/** The official online tutorial: its address (hidden), the local steps that go with it and its summary. */
public enum LinkInfo {
    ONLINE_HELP(StringDecoder.decode(new byte[]{}, ""), R.string.tutorial_steps_developer, R.string.tutorial_official_summary);

    public final String url;
    public final int stepsRes;
    public final int summaryRes;

    LinkInfo(String url, int stepsRes, int summaryRes) {
        this.url = url;
        this.stepsRes = stepsRes;
        this.summaryRes = summaryRes;
    }
}
