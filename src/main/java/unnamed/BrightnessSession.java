/*
 * Per-display state that applies guest brightness to an activity's window and later puts the
 * window's own value back.
 */
package unnamed;

import android.app.Activity;

import com.dalbelix.app.DisplayActivity;

import java.lang.ref.WeakReference;

/** The display activity whose window takes the guest's brightness, with the window brightness to restore. */
public final class BrightnessSession {
    /**
     * Weak so that a finished activity can still be collected; any read through get() must handle
     * null.
     */
    public final WeakReference<Activity> activityRef;
    public String key;
    public final float originalBrightness;
    public boolean enabled;
    public boolean visible;
    public boolean applied;
    public boolean warned;

    public BrightnessSession(DisplayActivity activity, String key) {
        this.activityRef = new WeakReference<>(activity);
        this.key = key;
        // Captured once at construction. A window value of -1 (BRIGHTNESS_OVERRIDE_NONE) means the
        // window follows the system setting.
        this.originalBrightness = activity.getWindow().getAttributes().screenBrightness;
    }
}
