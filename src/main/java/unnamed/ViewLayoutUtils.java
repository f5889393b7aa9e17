package unnamed;

import android.os.Build;

/** View layout helpers. */
public final class ViewLayoutUtils {
    /** True where the platform sizes text to fit its view (API 27+). */
    public static final boolean ENABLED = Build.VERSION.SDK_INT >= 27;

    private ViewLayoutUtils() {
    }
}
