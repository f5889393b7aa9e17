/*
 * Runs one of RuntimeManager's shutdown steps, chosen by the mode byte, so that each step can be
 * queued as its own Runnable.
 */
package unnamed;

import com.dalbelix.app.apps.GuestControl;
import com.dalbelix.app.hardware.HardwareManager;
import com.dalbelix.app.runtime.DisplayBridge;

/** One stop step of RuntimeManager: 16 the display bridge, 17 the hardware session, 18 the guest channel. */
public final class ServiceShutdownTask implements Runnable {
    public final byte mode;

    public ServiceShutdownTask(byte mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 16:
                DisplayBridge.stop();
                return;
            case 17:
                HardwareManager.stopService();
                return;
            // Mode 18, and any value other than 16 or 17, stops the guest channel.
            default:
                GuestControl.stop();
        }
    }
}
