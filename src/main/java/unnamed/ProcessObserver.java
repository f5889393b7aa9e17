/*
 * A lifecycle observer whose onResume calls MainActivity.onInstallResult, skipped once the
 * activity is destroyed; the kind byte is stored but not read.
 */
package unnamed;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dalbelix.app.MainActivity;

/** Shows an install result that arrived while the app was in the background, once the app is back in front. */
public final class ProcessObserver implements DefaultLifecycleObserver {
    public final MainActivity activity;
    public final byte kind;

    public ProcessObserver(MainActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // The observer does not remove itself, so every later resume calls onInstallResult again.
        if (!activity.isDestroyed()) {
            activity.onInstallResult();
        }
    }
}
