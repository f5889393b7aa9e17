/*
 * Holds the registry and counters that the lifecycle dispatch code updates.
 */
package unnamed;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * The app process's lifecycle from the counts of started and resumed activities (TaskDispatcher kind 20 sends
 * the delayed pause and stop once the last activity is gone).
 */
public final class LifecycleDispatcher {
    public final LifecycleRegistry lifecycleRegistry;
    public int startedCount;
    public int resumedCount;
    /**
     * Both flags start true, the state of a process with no activity shown yet.
     */
    public boolean pendingPause = true;
    public boolean stopDispatched = true;

    public LifecycleDispatcher(LifecycleOwner owner) {
        this.lifecycleRegistry = new LifecycleRegistry(owner);
    }
}
