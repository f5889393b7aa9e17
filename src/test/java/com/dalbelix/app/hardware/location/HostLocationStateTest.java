/*
 * Runs one location demand against HostLocationManager's static state, which the test sets field
 * by field, and checks what the manager derived and published from it. Robolectric's shadow
 * switches location on first. The manager's fields are reset and filled in directly, so the
 * outcome does not depend on earlier tests. Idling the main looper lets work posted by the demand
 * finish before the assertions run.
 */
package com.dalbelix.app.hardware.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dalbelix.app.hardware.HardwareManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.FeatureFlags;

/** Location: native's demand is applied and the state evaluated; the hidden permission keeps it unpermitted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostLocationStateTest {

    @Test
    public void demandPublishesEnabledButNotPermittedState() {
        assertNotNull(HardwareManager.secureRandom); // loads the native core, as every session start does
        Context context = RuntimeEnvironment.getApplication();
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        // The mask is static and shared across the process, so it is set explicitly rather than
        // left at whatever an earlier test stored.
        FeatureFlags.mask = 0x1f;
        HostLocationManager.reset();
        HostLocationManager.context = context;
        HostLocationManager.locationManager = locationManager;
        HostLocationManager.sessionId = 3;
        // Both last-seen values start at -1, which differs from the state flags of 1 that the
        // demand computes, so the evaluation sees a change and publishes once.
        HostLocationManager.lastStateFlags = -1;
        HostLocationManager.lastFlags = -1;
        // This is the baseline, so the final assertion counts only the publish caused by this
        // demand.
        long published = HostLocationManager.updateCount;

        HostLocationManager.demand(2_000_000_000L, 1, 3);
        shadowOf(Looper.getMainLooper()).idle();

        // The first demand argument is read as nanoseconds: 2,000,000,000 / 1,000,000 gives the
        // 2000 ms default interval.
        assertEquals(2000, HostLocationManager.defaultIntervalMs);
        assertEquals(3, HostLocationManager.permittedFlags);
        assertEquals(1, HostLocationManager.lastStateFlags);   // location on, no permission, no client
        assertEquals(-13, HostLocationManager.status);
        assertEquals(0, HostLocationManager.requestedFlags);   // nothing armed
        assertEquals(published + 1, HostLocationManager.updateCount);
        // Resets the static fields again so this test's values do not leak into later tests.
        HostLocationManager.reset();
    }
}
