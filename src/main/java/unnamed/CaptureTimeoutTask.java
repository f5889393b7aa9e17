/*
 * Timers armed for one pending still, identified by the controller's pending capture timestamp.
 * When a timer fires, it either forces the still out or fails the session, depending on kind.
 */
package unnamed;

/**
 * Timers of one still capture. Kind 0 (after 1.2 s): 3A has not settled, the still is taken anyway.
 * Kind 1 (after 5 s): the still never arrived, the session fails with -110 (ETIMEDOUT).
 */
public final class CaptureTimeoutTask implements Runnable {
    public final CaptureController controller;
    public final long timestamp;
    public final byte kind;

    public CaptureTimeoutTask(CaptureController controller, long timestamp, byte kind) {
        this.controller = controller;
        this.timestamp = timestamp;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CaptureController c = controller;
        // A closed controller, or a pending timestamp different from the one this timer was armed
        // with, makes the timer a no-op. An earlier capture's timer therefore never forces or
        // fails a later capture.
        if (c.closed || c.pendingCaptureTimestamp != timestamp) {
            return;
        }
        if (kind == 0) {
            c.submitPendingStill();
        } else {
            c.fail(-110);
        }
    }
}
