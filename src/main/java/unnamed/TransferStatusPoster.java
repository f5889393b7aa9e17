/*
 * Called on the transfer's worker thread for every report.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Hands a shared-files transfer's status from its worker thread to the session state: progress goes to the status
 * LiveData, the final status goes to the main thread, which ends the transfer (MediaTask) and shows it.
 */
public final class TransferStatusPoster implements Consumer<ItemResult> {
    /**
     * One handler bound to the main looper, shared by all instances.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ActivityState state;
    public final byte kind;

    public TransferStatusPoster(ActivityState state, byte kind) {
        this.state = state;
        this.kind = kind;
    }

    @Override
    public final void accept(ItemResult result) {
        // postValue is thread-safe but coalesces, so fast progress reports may collapse into the
        // latest one. The final result goes to the main handler instead, so it is always delivered
        // and runs after anything already queued there.
        if (result.running) {
            state.transferData.postValue(result);
        } else {
            mainHandler.post(new MediaTask(state, result, (byte) 13));
        }
    }
}
