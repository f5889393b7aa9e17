/*
 * Base class shared by the app's activities, giving each one a state registry and a single way to
 * register result launchers.
 */
package unnamed;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities (MainActivity, DisplayActivity): an AppCompat activity whose parts keep their saved
 * state in {@link #stateRegistry} and register their result launchers through {@link #registerLauncher}.
 */
public abstract class HostActivity extends AppCompatActivity {
    /**
     * Initialised as a field so the registry exists before onCreate runs; it keeps a reference to
     * this activity.
     */
    public final StateRegistry stateRegistry = new StateRegistry(this);

    /** Registers a launcher for an activity result; must be called before the activity is started. */
    public final ActivityResultLauncher registerLauncher(ActivityResultCallback callback, ActivityResultContract contract) {
        return registerForActivityResult(contract, callback);
    }
}
