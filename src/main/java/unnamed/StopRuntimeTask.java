/*
 * Stops the guest process and then shuts down the services, and reports the final status whether
 * the stop succeeds or fails.
 */
package unnamed;

import com.dalbelix.app.x86_64.R;

/** Executor task of RuntimeManager.stopRuntime: stops the guest process and the services, then tells the listener. */
public final class StopRuntimeTask implements Runnable {
    public final RuntimeManager manager;
    public final StopListener listener;
    public final byte mode;

    public StopRuntimeTask(RuntimeManager manager, StopListener listener, byte mode) {
        this.manager = manager;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public void run() {
        RuntimeManager runtime = manager;
        try {
            runtime.stopProcess(true);
            runtime.shutdownServices();
            runtime.setStatus(R.string.runtime_stopped, false);
        } catch (RuntimeException e) {
            runtime.appendLog(e + "\n");
            runtime.setStatus(R.string.runtime_stop_failed, false);
        } finally {
            // Posted in finally, so the listener runs on the main handler after success or
            // failure; a null listener is skipped.
            if (listener != null) {
                runtime.mainHandler.post(listener);
            }
        }
    }
}
