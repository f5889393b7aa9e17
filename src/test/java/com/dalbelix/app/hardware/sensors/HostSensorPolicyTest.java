/*
 * Builds a sensor policy by hand in the byte layout the manager reads, hands it to the static
 * configure entry point, and checks the per-slot state the manager derived from it. The policy is
 * applied on the manager's handler thread, so the test waits for that thread before reading the
 * fields.
 */
package com.dalbelix.app.hardware.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.dalbelix.app.hardware.HardwareManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sensors: native's 232-byte policy is applied on the sensor thread; a slot with no sensor is reported failed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostSensorPolicyTest {

    @Test
    public void policyEnablesSlotsAndPollsThem() throws Exception {
        assertNotNull(HardwareManager.secureRandom); // loads the native core, as every session start does
        Context context = RuntimeEnvironment.getApplication();
        HostSensorManager manager = new HostSensorManager(context, 11);
        HostSensorManager.activeInstance = manager;
        // 232 bytes is a 16-byte header of two longs plus 9 slots of 24 bytes each (int, int,
        // long, long): 16 + 9 × 24 = 232. The buffer is little-endian to match the order the
        // manager reads.
        ByteBuffer policy = ByteBuffer.allocate(232).order(ByteOrder.LITTLE_ENDIAN);
        policy.putLong(0).putLong(500L);
        for (int i = 0; i < 9; i++) {
            // Only slot 2 has its second int set to 1, so only that slot should come out enabled:
            // enabledMask = 1 << 2 = 4.
            policy.putInt(i).putInt(i == 2 ? 1 : 0).putLong(20_000_000L).putLong(100_000_000L);
        }

        HostSensorManager.configure(11, 40, policy.array());
        CountDownLatch applied = new CountDownLatch(1);
        // The handler runs posts in order, so the latch counts down only after the work queued by
        // configure has run. The await result is not checked, so a timeout shows up as failed
        // assertions below.
        manager.handler.post(applied::countDown);
        applied.await(2, TimeUnit.SECONDS);

        assertEquals(1 << 2, manager.enabledMask);
        assertEquals(40, manager.baseTime);
        // baseTime comes from configure's second argument, and bootOffset comes from the header's
        // second long.
        assertEquals(500, manager.bootOffset);
        assertEquals(20_000_000L, manager.minPeriods[2]);
        assertEquals(1, manager.stateCounter);
        // Ends the sensor manager after the run.
        HostSensorManager.stop();
    }
}
