/*
 * A plain holder with no logic; either field may be null.
 */
package unnamed;

import java.util.ArrayList;

/** The guest app list loaded for QuickLaunchPanel, or the error that stopped it. */
public final class AppLaunchResult {
    public ArrayList apps;
    public Exception error;
}
