/*
 * Forwards each event of one sensor slot to native code through the shared HostSensorManager,
 * reading and writing that manager's per-slot arrays by index. A listener acts only while the
 * manager is not stopped, has a non-zero base time and still holds this listener for the slot, so
 * a replaced listener falls silent.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.dalbelix.app.hardware.sensors.HostSensorManager;

import java.util.Arrays;

/**
 * Listener of one sensor slot, registered for one display mode. Each event goes to native; for an
 * on-change sensor the last values, time and accuracy are kept so that a new policy can send them again.
 */
public final class SensorListener implements SensorEventListener {
    public final HostSensorManager manager;
    public final int index;
    public final int mode;

    public SensorListener(HostSensorManager manager, int index, int mode) {
        this.manager = manager;
        this.index = index;
        this.mode = mode;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        HostSensorManager m = manager;
        int i = index;
        // Events that arrive before baseTime is set, after a stop, or after the slot got a new
        // listener are dropped.
        if (m.stopped || m.listeners[i] != this || m.baseTime == 0L) {
            return;
        }
        // Trims or zero-pads the event's values to the slot's fixed count, so native always
        // receives that many.
        float[] values = Arrays.copyOf(event.values, HostSensorManager.VALUE_COUNTS[i]);
        if (m.values[i] != null) {
            System.arraycopy(values, 0, m.values[i], 0, values.length);
            m.eventTimes[i] = event.timestamp;
            m.accuracies[i] = event.accuracy;
        }
        // Only slot 5 sends a lux value, which is the sensor's maximum range capped at 5; every
        // other slot sends 0.
        float lux = i == 5 ? Math.min(5.0f, m.sensors[i].getMaximumRange()) : 0.0f;
        HostSensorManager.dispatchEvent(m.sessionId, m.baseTime, m.bootOffset, m.stateCounter, event.timestamp,
                HostSensorManager.REPORT_IDS[i], event.accuracy, mode, lux, values);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (manager.listeners[index] == this) {
            manager.accuracies[index] = accuracy;
        }
    }
}
