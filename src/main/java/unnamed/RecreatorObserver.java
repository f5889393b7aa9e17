/*
 * A one-shot lifecycle observer: on the first ON_START it unregisters itself and asks the
 * saved-state registry to run LegacySavedStateHandleController.OnRecreation on the next
 * recreation. All other events are ignored.
 */
package unnamed;

import androidx.lifecycle.LegacySavedStateHandleController;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

/** Once the lifecycle starts, asks the registry to recreate the saved-state handles after the next recreation. */
public final class RecreatorObserver implements LifecycleEventObserver {
    public final SavedStateRegistry registry;
    public final Lifecycle lifecycle;

    public RecreatorObserver(SavedStateRegistry registry, Lifecycle lifecycle) {
        this.registry = registry;
        this.lifecycle = lifecycle;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            // Removing itself first means it acts at most once per registration.
            lifecycle.removeObserver(this);
            registry.runOnNextRecreation(LegacySavedStateHandleController.OnRecreation.class);
        }
    }
}
