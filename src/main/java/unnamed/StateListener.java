/*
 * Lets each implementer override only the one hook it needs, while callers always invoke
 * onStateChanged.
 */
package unnamed;

/**
 * Receives the runtime's status text and busy flag (DispatchRunnable). The implementers name the callback
 * onRunningStateChanged (DalbelixService), onAppStateChanged (MainActivity) and onDisplayStatusChanged
 * (DisplayActivity); onStateChanged hands the change on to each of them.
 */
public interface StateListener {
    /**
     * Calls all three hooks in this fixed order; any hook that is not overridden does nothing.
     */
    default void onStateChanged(String status, boolean busy) {
        onRunningStateChanged(status, busy);
        onAppStateChanged(status, busy);
        onDisplayStatusChanged(status, busy);
    }

    default void onRunningStateChanged(String status, boolean busy) {
    }

    default void onAppStateChanged(String status, boolean busy) {
    }

    default void onDisplayStatusChanged(String status, boolean busy) {
    }
}
