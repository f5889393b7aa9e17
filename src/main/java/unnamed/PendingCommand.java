/*
 * Serves as the completion callback of a session's close future, so a command that arrived while
 * the earlier session was still closing runs once that close finishes. The stored request id,
 * command, arguments, time value and future go unchanged to HostCameraManager.handleCommand, which
 * answers the same future.
 */
package unnamed;

import com.dalbelix.app.hardware.camera.HostCameraManager;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/**
 * An open command that waited for the previous session to finish closing: once it has closed,
 * the closed session is forgotten and the command runs again.
 */
public final class PendingCommand implements BiConsumer<Object, Throwable> {
    public final HostCameraManager manager;
    public final long requestId;
    public final int command;
    public final int[] args;
    public final long valueNs;
    public final CompletableFuture future;

    public PendingCommand(HostCameraManager manager, long requestId, int command, int[] args, long valueNs,
                          CompletableFuture future) {
        this.manager = manager;
        this.requestId = requestId;
        this.command = command;
        this.args = args;
        this.valueNs = valueNs;
        this.future = future;
    }

    @Override
    public final void accept(Object result, Throwable error) {
        // The close's result and error are ignored; the pending session is cleared only when its
        // close future is done, so a session that is still closing stays recorded.
        CaptureController pending = manager.pendingSession;
        if (pending != null && pending.closeFuture.isDone()) {
            manager.pendingSession = null;
        }
        manager.handleCommand(requestId, command, args, valueNs, future);
    }
}
