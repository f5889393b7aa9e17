/*
 * Bridges Android sensors to native code for one session at a time. start stops any running
 * manager, sends a catalog with no sensors, and builds a manager whose own HandlerThread runs the
 * tasks it posts. buildCatalog probes nine sensor slots and passes a 1808-byte little-endian
 * description to nativeCatalog. pollSensors registers or drops listeners from enabledMask, the
 * suspend flags and the requested periods, calls nativeState before and after that pass, and
 * replays stored readings through nativeEvent. configure and stop reach the running manager only
 * through activeInstance and post their work to its handler.
 */
package com.dalbelix.app.hardware.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.FeatureFlags;
import unnamed.ProcessMonitor;
import unnamed.SensorListener;
import unnamed.UiUpdateTask;
import unnamed.ErrorReporter;
import unnamed.MediaTask;
import unnamed.SessionLogger;
import unnamed.StringDecoder;

public final class HostSensorManager {
    /**
     * Slots are addressed by index 0 to 8; each slot owns bit 1 << index in enabledMask and in the
     * active and failed masks built by pollSensors, plus one entry in every per-slot array below.
     */
    private static final int SENSOR_COUNT = 9;

    /**
     * Read once per poll: clearing sensorsWanted makes the next poll unregister every slot, and a
     * new currentSensorMode forces every registered slot to re-register under that mode.
     */
    public static volatile boolean sensorsWanted = false;
    public static volatile int currentSensorMode;
    /**
     * stop clears this before any shutdown work, so configure calls arriving during shutdown find
     * no instance and are dropped.
     */
    public static volatile HostSensorManager activeInstance = null;

    /**
     * Indexed by slot: the sensor type to request, the report id sent to native code, and the
     * value-array length for on-change sensors.
     */
    public static final int[] SENSOR_TYPES = new int[]{};
    public static final int[] REPORT_IDS = new int[]{};
    public static final int[] VALUE_COUNTS = new int[]{};
    public final SensorManager sensorManager;
    public final Sensor[] sensors = new Sensor[SENSOR_COUNT];
    public final SensorEventListener[] listeners = new SensorEventListener[SENSOR_COUNT];
    /**
     * Requested period and batching latency in nanoseconds; pollSensors re-registers a slot when
     * either differs from the registered copy.
     */
    public final long[] minPeriods = new long[SENSOR_COUNT];
    public final long[] maxLatencies = new long[SENSOR_COUNT];
    public final long[] batchDelays = new long[SENSOR_COUNT];
    public final long[] registeredAt = new long[SENSOR_COUNT];
    /**
     * Allocated only for on-change sensors in buildCatalog.
     */
    public final float[][] values = new float[SENSOR_COUNT][];
    public final long[] eventTimes = new long[SENSOR_COUNT];
    public final int[] accuracies = new int[SENSOR_COUNT];
    public final long[] registeredMinPeriods = new long[SENSOR_COUNT];
    public final long[] registeredMaxLatencies = new long[SENSOR_COUNT];
    public final int[] registeredGenerations = new int[SENSOR_COUNT];
    public final HandlerThread sensorThread = new HandlerThread(StringDecoder.decode(new byte[]{}, ""));
    public final long sessionId;
    public final Handler handler;
    /**
     * pollSensors does nothing while baseTime is zero.
     */
    public long baseTime;
    public long bootOffset;
    public int enabledMask;
    /**
     * Incremented once per poll and sent with both nativeState calls and every event replayed in
     * that poll.
     */
    public long stateCounter;
    public volatile boolean stopped;

    /**
     * The thread is started before the handler is built because a thread only has a looper once
     * started; sensorManager can be null, and buildCatalog then reports zero sensors.
     */
    public HostSensorManager(Context context, long sessionId) {
        this.sessionId = sessionId;
        this.sensorManager = context.getSystemService(SensorManager.class);
        this.sensorThread.start();
        this.handler = new Handler(this.sensorThread.getLooper());
    }

    public static void start(Context context, long sessionId) throws InterruptedException {
        HostSensorManager.stop();
        // Header version 3 with sensor count zero, so native code sees no sensors for this session
        // before the new manager sends its own catalog.
        HostSensorManager.nativeCatalog(sessionId, ByteBuffer.allocate(1808).order(ByteOrder.LITTLE_ENDIAN).putInt(3).array());
        HostSensorManager manager = new HostSensorManager(context.getApplicationContext(), sessionId);
        activeInstance = manager;
        CountDownLatch started = new CountDownLatch(1);
        AtomicReference<RuntimeException> error = new AtomicReference<RuntimeException>();
        manager.handler.post(new ProcessMonitor(manager, sessionId, error, started));
        // Waits up to three seconds on the latch handed to the posted task; a failure it stored in
        // error is rethrown on this thread.
        if (started.await(3L, TimeUnit.SECONDS)) {
            if (error.get() != null) {
                throw error.get();
            }
            SessionLogger.recordValue(sessionId, StringDecoder.decode(new byte[]{}, ""), manager.sensorManager == null ? StringDecoder.decode(new byte[]{}, "") : StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        // On timeout the half-started manager is torn down and the failure reported instead of
        // thrown.
        HostSensorManager.stop();
        ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
    }

    public static void dispatchEvent(long sessionId, long baseTime, long bootOffset, long stateSequence, long eventTime, int reportId, int accuracy, int mode, float lux, float[] values) {
        HostSensorManager.nativeEvent(sessionId, baseTime, bootOffset, stateSequence, eventTime, reportId, accuracy, mode, lux, values);
    }

    public static void configure(long sessionId, long stateSequence, byte[] policy) {
        HostSensorManager manager = activeInstance;
        // Policies must be exactly 232 bytes and match the running session; the work itself runs
        // on the sensor thread.
        if (manager == null || manager.sessionId != sessionId || policy == null || policy.length != 232) {
            return;
        }
        manager.handler.post(new UiUpdateTask(manager, stateSequence, policy, (byte) 1));
    }

    /**
     * Writes a fixed 80-byte field: at most 79 bytes go in, so at least one trailing byte stays
     * unwritten, which is zero in a freshly allocated buffer; null is written as empty.
     */
    public static void putPaddedString(ByteBuffer target, String source) {
        byte[] value = (source == null ? "" : source).getBytes(StandardCharsets.UTF_8);
        // Example: a 100-byte name is cut to 79; if byte 79 has top bits 10, the loop steps back
        // until the cut falls before that character.
        int available = Math.min(value.length, 79);
        int offset = target.position();
        // Back off so a multi-byte UTF-8 sequence is not cut in half.
        while (available > 0 && available < value.length && (value[available] & 192) == 128) {
            --available;
        }
        target.put(value, 0, available);
        ((Buffer) target).position(offset + 80);
    }

    private static native void nativeCatalog(long sessionId, byte[] catalog);

    private static native void nativeState(long sessionId, long baseTime, long bootOffset, long stateSequence, int activeMask, int failedMask, boolean suspended, boolean beforeUpdate);

    private static native void nativeEvent(long sessionId, long baseTime, long bootOffset, long stateSequence, long eventTime, int reportId, int accuracy, int mode, float lux, float[] values);

    public static void stop() {
        HostSensorManager manager = activeInstance;
        activeInstance = null;
        if (manager != null) {
            manager.stopped = true;
            CountDownLatch stopped = new CountDownLatch(1);
            // post fails once the looper is quitting, so the thread is only asked to quit.
            if (!manager.handler.post(new MediaTask(manager, stopped, (byte) 8))) {
                manager.sensorThread.quitSafely();
                return;
            }
            try {
                // After a timeout the manager is still detached; only a log records it.
                if (!stopped.await(3L, TimeUnit.SECONDS)) {
                    Log.e(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
                }
            }
            catch (InterruptedException exception) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Layout: int 3, int count, then 200-byte entries packed in slot order (40 bytes of numbers
     * plus two 80-byte strings); 8 + 9 * 200 gives 1808.
     */
    public final void buildCatalog() {
        ByteBuffer catalog = ByteBuffer.allocate(1808).order(ByteOrder.LITTLE_ENDIAN);
        catalog.putInt(3).putInt(0);
        int count = 0;
        for (int index = 0; this.sensorManager != null && index < this.sensors.length; ++index) {
            try {
                Sensor sensor;
                // Slot 5 prefers a wake-up sensor and the others a non-wake-up one; the other kind
                // is the fallback.
                sensor = this.sensorManager.getDefaultSensor(SENSOR_TYPES[index], index == 5);
                if (sensor == null) {
                    sensor = this.sensorManager.getDefaultSensor(SENSOR_TYPES[index], index != 5);
                }
                long minPeriod;
                long maxLatency;
                // Only continuous (0) or on-change (1) sensors with finite positive range and
                // resolution pass. minPeriod turns microseconds into nanoseconds with a 5 ms
                // floor: minDelay 0 gives 5,000,000; above 10 s the slot is skipped.
                if (sensor == null || sensor.getReportingMode() != 0 && sensor.getReportingMode() != 1 || !Float.isFinite(sensor.getMaximumRange()) || sensor.getMaximumRange() <= 0.0f || !Float.isFinite(sensor.getResolution()) || sensor.getResolution() <= 0.0f || !Float.isFinite(sensor.getPower()) || sensor.getPower() < 0.0f || (minPeriod = Math.max(5000000L, (long)sensor.getMinDelay() * 1000L)) > 10000000000L) continue;
                // maxDelay 200000 us gives 200,000,000 ns; a non-positive maxDelay defaults to 1
                // s; the result lies between minPeriod and 10 s.
                maxLatency = Math.max(minPeriod, Math.min(10000000000L, sensor.getMaxDelay() > 0 ? (long)sensor.getMaxDelay() * 1000L : 1000000000L));
                this.sensors[index] = sensor;
                if (sensor.getReportingMode() == 1) {
                    this.values[index] = new float[VALUE_COUNTS[index]];
                }
                // Continuous sensors are written as 1 and on-change as 2; slot 5 reports range and
                // resolution as 1.0.
                catalog.putInt(REPORT_IDS[index]).putInt(sensor.getReportingMode() == 0 ? 1 : 2).putFloat(index == 5 ? 1.0f : sensor.getMaximumRange()).putFloat(index == 5 ? 1.0f : sensor.getResolution()).putFloat(sensor.getPower()).putInt(sensor.getVersion()).putLong(minPeriod).putLong(maxLatency);
                HostSensorManager.putPaddedString(catalog, sensor.getName());
                HostSensorManager.putPaddedString(catalog, sensor.getVendor());
                ++count;
            }
            catch (RuntimeException exception) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "") + SENSOR_TYPES[index], exception);
            }
        }
        // Skipped slots leave no entry, so the count is patched at offset 4 afterwards and report
        // ids, not positions, identify entries.
        catalog.putInt(4, count);
        // A catalog built after stop or for an inactive session is discarded.
        if (!this.stopped && SessionLogger.isActive(this.sessionId)) {
            HostSensorManager.nativeCatalog(this.sessionId, catalog.array());
            Log.i(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "") + count);
        }
    }

    public final void unregisterSensor(int index) {
        // The slot is cleared even if unregistering throws.
        if (this.listeners[index] != null && this.sensorManager != null) {
            try {
                this.sensorManager.unregisterListener(this.listeners[index]);
            }
            catch (RuntimeException exception) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), exception);
            }
        }
        this.listeners[index] = null;
        this.registeredAt[index] = 0L;
    }

    public final void pollSensors() {
        int mask;
        if (this.stopped || this.baseTime == 0L) {
            return;
        }
        ++this.stateCounter;
        // Listeners stay registered only while sensorsWanted is set and feature flag 4 is on.
        boolean suspended = !(sensorsWanted && FeatureFlags.isEnabled(4));
        int mode = currentSensorMode;
        // This first call carries zero masks and beforeUpdate true, marking the start of this
        // pass.
        HostSensorManager.nativeState(this.sessionId, this.baseTime, this.bootOffset, this.stateCounter, 0, 0, suspended, true);
        int activeMask = 0;
        int failedMask = 0;
        for (int index = 0; index < this.sensors.length; ++index) {
            mask = 1 << index;
            if ((this.enabledMask & mask) == 0) {
                this.unregisterSensor(index);
                continue;
            }
            if (this.sensors[index] == null) {
                this.unregisterSensor(index);
                failedMask |= mask;
                continue;
            }
            if (suspended) {
                this.unregisterSensor(index);
                continue;
            }
            // A new listener is needed when none exists or the period, latency or mode changed
            // since registration.
            if (this.listeners[index] == null || this.registeredMinPeriods[index] != this.minPeriods[index] || this.registeredMaxLatencies[index] != this.maxLatencies[index] || this.registeredGenerations[index] != mode) {
                this.unregisterSensor(index);
                this.listeners[index] = new SensorListener(this, index, mode);
                try {
                    // Rounds nanoseconds up to microseconds: 5,000,001 ns gives 5001 us, clamped
                    // to 5 ms through 10 s.
                    int samplingPeriodUs = (int)Math.max(5000L, Math.min(10000000L, (this.minPeriods[index] + 999L) / 1000L));
                    // Batching is capped at 250 ms: a 1 s latency becomes 250,000 us.
                    int maxReportDelayUs = (int)Math.max(0L, Math.min(250000L, this.maxLatencies[index] / 1000L));
                    if (this.sensorManager.registerListener(this.listeners[index], this.sensors[index], samplingPeriodUs, maxReportDelayUs, this.handler)) {
                        activeMask |= mask;
                        this.registeredMinPeriods[index] = this.minPeriods[index];
                        this.registeredMaxLatencies[index] = this.maxLatencies[index];
                        this.registeredGenerations[index] = mode;
                        continue;
                    }
                    // A null listener makes the next poll try again.
                    this.listeners[index] = null;
                    failedMask |= mask;
                }
                catch (RuntimeException exception) {
                    try {
                        this.sensorManager.unregisterListener(this.listeners[index]);
                    }
                    catch (RuntimeException ignored) {
                        // Best-effort cleanup; the listener is discarded either way.
                    }
                    this.listeners[index] = null;
                    failedMask |= mask;
                    Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "") + SENSOR_TYPES[index], exception);
                }
                continue;
            }
            // Already registered with unchanged settings, so it stays active without
            // re-registering.
            activeMask |= mask;
        }
        HostSensorManager.nativeState(this.sessionId, this.baseTime, this.bootOffset, this.stateCounter, activeMask, failedMask, suspended, false);
        // Replays the last stored reading of each active slot that has one, tagged with this
        // pass's sequence.
        for (int index = 0; index < this.sensors.length; ++index) {
            mask = 1 << index;
            if ((activeMask & mask) == 0 || this.eventTimes[index] <= 0L) continue;
            // Only slot 5 gets a lux value, its maximum range capped at 5; others get 0.
            HostSensorManager.nativeEvent(this.sessionId, this.baseTime, this.bootOffset, this.stateCounter, this.eventTimes[index], REPORT_IDS[index], this.accuracies[index], mode, index == 5 ? Math.min(5.0f, this.sensors[index].getMaximumRange()) : 0.0f, this.values[index]);
        }
        Log.i(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "") + activeMask + StringDecoder.decode(new byte[]{}, "") + failedMask + StringDecoder.decode(new byte[]{}, "") + suspended);
    }

    static {
        // Decoded once at class load; the result is not kept.
        StringDecoder.decode(new byte[]{}, "");
    }
}
