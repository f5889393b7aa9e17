/*
 * Runs one of two background jobs on a GpuServiceConnection, chosen by mode. Mode 0 checks the
 * connection's status file and remote state. Any other mode hands the most recently queued surface
 * to the remote service. Neither branch throws: errors go to setFailure, and on success the
 * capabilities field is refreshed from getState.
 */
package unnamed;

import java.io.FileInputStream;

public final class FileCheckTask implements Runnable {
    /**
     * Selects the branch in run: 0 for the status check, anything else for the surface handoff.
     */
    public final byte mode;
    public final GpuServiceConnection controller;

    public FileCheckTask(GpuServiceConnection controller, byte mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public void run() {
        byte mode = this.mode;
        GpuServiceConnection controller = this.controller;
        switch (mode) {
            case 0:
                // Once the connection is closed, nothing is read or recorded.
                if (!controller.closed.get()) {
                    try {
                        try (FileInputStream input = new FileInputStream(controller.statusFile)) {
                            // The first byte must be zero. read returns -1 for an empty file, so
                            // an empty status file also fails here, and the throw lands in the
                            // catch below as a failure.
                            if (input.read() != 0) {
                                throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""));
                            }
                        }
                        int reportedCapabilities = controller.remoteService.getState(controller.token);
                        controller.capabilities = reportedCapabilities;
                        // Bit 0 (value 1) of the reported state must be set; a state of 6, for
                        // example, is still stored but records a failure.
                        if ((reportedCapabilities & 1) == 0) {
                            controller.setFailure(new IllegalStateException(StringDecoder.decode(new byte[]{}, "")));
                        }
                    } catch (Exception e) {
                        controller.setFailure(e);
                    }
                }
                return;
            default:
                // getAndSet(null) takes sole ownership of the queued surface, so a second task
                // cannot attach the same one, and this task must close it.
                PendingSurface pendingSurface = (PendingSurface) controller.pendingSurface.getAndSet(null);
                try {
                    if (pendingSurface != null && !controller.closed.get() && controller.failure.get() == null) {
                        boolean accepted = controller.remoteService.attachSurface(controller.token, pendingSurface.sequence, pendingSurface.surface);
                        // A refused attach is an error only while the connection is open and this
                        // surface's sequence is still the current one; a refusal for a superseded
                        // sequence is ignored.
                        if (!accepted && !controller.closed.get() && pendingSurface.sequence == controller.sequence.get()) {
                            throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""));
                        }
                        controller.capabilities = controller.remoteService.getState(controller.token);
                    }
                } catch (Exception e) {
                    controller.setFailure(e);
                } finally {
                    if (pendingSurface != null) {
                        pendingSurface.close();
                    }
                    // The flag is cleared before the queue is re-checked, so a surface stored
                    // while this attach ran is dispatched here instead of waiting for a later
                    // update.
                    controller.updatePending.set(false);
                    if (controller.pendingSurface.get() != null) {
                        controller.dispatchPendingSurface();
                    }
                }
        }
    }
}
