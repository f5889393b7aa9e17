/*
 * Runs one stop or refresh step of the host hardware bridges, chosen by kind. All the shared state
 * lives in static fields of the manager classes, so each case only touches those statics and
 * locks.
 */
package unnamed;

import android.os.Process;

import com.dalbelix.app.hardware.ProxyConfigWriter;
import com.dalbelix.app.hardware.audio.HostAudioManager;
import com.dalbelix.app.hardware.camera.HostCameraManager;
import com.dalbelix.app.hardware.clipboard.HostClipboardManager;
import com.dalbelix.app.hardware.display.HostBrightnessManager;
import com.dalbelix.app.hardware.location.HostLocationManager;
import com.dalbelix.app.hardware.power.HostPowerManager;
import com.dalbelix.app.hardware.sensors.HostSensorManager;

/**
 * Small steps, by kind: 0 ends the GPU service process (after its session stopped); 1 to 8 the stop steps of a
 * session's hardware bridges (1 brightness, 2 power, 3 network and DNS, 4 clipboard, 5 sensors, 6 location,
 * 7 camera, 8 audio); 10 applies a pending brightness; 12 re-evaluates location after a permission answer;
 * 14 the main window's update-ready hook.
 */
public final class HostStepTask implements Runnable {
    public final byte kind;

    public HostStepTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Kills the process the task runs in, so this kind must only be posted inside the
                // process that is meant to end.
                Process.killProcess(Process.myPid());
                return;
            case 1:
                // Clearing the request and announcing the change happen under the same lock, so no
                // other thread sees a null request before it is announced.
                synchronized (HostBrightnessManager.lock) {
                    HostBrightnessManager.currentRequest = null;
                    HostBrightnessManager.onRequestChanged();
                }
                return;
            case 2:
                // Both power flags change together under the lock, so readers never see a stop
                // requested while the step still counts as scheduled.
                synchronized (HostPowerManager.lock) {
                    HostPowerManager.stopRequested = true;
                    HostPowerManager.scheduled = false;
                }
                return;
            case 3:
                ProxyConfigWriter.stop();
                return;
            case 4: {
                HostClipboardManager manager = HostClipboardManager.instance;
                // The instance is cleared before listening stops, so a second run of this step
                // finds null and does nothing.
                HostClipboardManager.instance = null;
                if (manager != null) {
                    manager.stopListening();
                }
                return;
            }
            case 5:
                HostSensorManager.stop();
                return;
            case 6:
                HostLocationManager.reset();
                return;
            case 7:
                HostCameraManager.release();
                return;
            case 8:
                HostAudioManager.release();
                return;
            case 10:
                // The flag is cleared before applying, so a brightness change that arrives during
                // the apply can schedule a fresh step.
                HostBrightnessManager.applyScheduled = false;
                HostBrightnessManager.applyPendingBrightness();
                return;
            case 12:
                HostLocationManager.demand();
                return;
            // Every kind not listed above, such as 9, 11, 13 or 14, also ends here and does
            // nothing.
            default:
                // 14: the main window has no guest input to stop while an update is pending.
                return;
        }
    }
}
