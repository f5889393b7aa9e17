/*
 * Runs one of three jobs against a RuntimeManager, chosen by the mode byte given at construction:
 * mode 0 sends the current status text and busy flag to every listener, mode 1 detaches and closes
 * the graphics session, and any other mode asks the VM repository to remove orphaned directories.
 */
package unnamed;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public final class DispatchRunnable implements Runnable {
    public final byte mode;
    public final RuntimeManager target;

    public DispatchRunnable(RuntimeManager runtimeManager, byte mode) {
        this.mode = mode;
        this.target = runtimeManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        RuntimeManager runtimeManager = this.target;
        switch (this.mode) {
            case 0:
                String statusText;
                boolean busy;
                // The status code and busy flag are read under the manager's lock so listeners get
                // one consistent snapshot, and updateScheduled is cleared in that same block.
                synchronized (runtimeManager) {
                    runtimeManager.updateScheduled = false;
                    runtimeManager.logBuffer.toString();
                    statusText = AppResources.sAppContext.getString(runtimeManager.statusCode, new Object[0]);
                    busy = runtimeManager.busy;
                }
                // Listeners are called after the lock is released, so their code never runs while
                // the manager's monitor is held.
                for (StateListener stateListener : (CopyOnWriteArrayList<StateListener>) runtimeManager.listeners) {
                    stateListener.onStateChanged(statusText, busy);
                }
                return;
            case 1:
                // The field is cleared and ready reset before close, so the manager no longer
                // refers to a session being torn down; a null session just means there is nothing
                // to close.
                GpuServiceConnection gpuServiceConnection = runtimeManager.graphicsSession;
                runtimeManager.graphicsSession = null;
                runtimeManager.ready = false;
                if (gpuServiceConnection != null) {
                    gpuServiceConnection.close();
                    return;
                }
                return;
            default:
                try {
                    VmRepository.getInstance(runtimeManager.appContext).cleanOrphanDirs();
                } catch (Exception e) {
                    Log.e(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
                    return;
                }
                return;
        }
    }
}
