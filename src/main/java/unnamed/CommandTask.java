/*
 * Captures one native camera command with its arguments and future, so it can be posted to the
 * camera thread and run there later.
 */
package unnamed;

import com.dalbelix.app.hardware.camera.HostCameraManager;

import java.util.concurrent.CompletableFuture;

/** Runs one camera command from native on the camera thread. */
public final class CommandTask implements Runnable {
    public final HostCameraManager manager;
    public final long requestId;
    public final int command;
    public final int[] args;
    public final long valueNs;
    public final CompletableFuture future;
    public final byte kind;

    public CommandTask(HostCameraManager manager, long requestId, int command, int[] args, long valueNs,
                       CompletableFuture future, byte kind) {
        this.manager = manager;
        this.requestId = requestId;
        this.command = command;
        this.args = args;
        this.valueNs = valueNs;
        this.future = future;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // run does not complete the future itself; handleCommand receives it. The call is the same
        // for every kind.
        manager.handleCommand(requestId, command, args, valueNs, future);
    }
}
