/*
 * Calls HardwareManager.startSession twice with a profile whose enabledMask is 0x25, and reads
 * FeatureFlags.mask to see how far each call got. It then checks that stopService turns
 * SessionLogger logging off.
 */
package com.dalbelix.app.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.DeviceProfile;
import unnamed.FeatureFlags;
import unnamed.SessionLogger;

/** Session bring-up checks the VM directory and feature mask, stops at the hidden token pattern; stop runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HardwareSessionTest {

    @Test
    public void startChecksDirectoryAndMaskThenStopsAtHiddenTokenPatternAndStopRuns() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceProfile profile = new DeviceProfile("", "vm");
        profile.enabledMask = 0x25;
        // Clearing the static mask first lets the later asserts tell whether startSession wrote
        // it.
        FeatureFlags.mask = 0;

        // A VM directory that is not in the user's directory is refused before anything is set.
        File foreign = new File(context.getFilesDir(), "other/vm");
        assertThrows(IllegalStateException.class,
                () -> HardwareManager.startSession(context, foreign, profile, Runnable::run));
        assertEquals(0, FeatureFlags.mask);

        // In the user's directory the feature mask is taken (5 bits); the hidden token pattern then refuses the token.
        File own = new File("/vm");
        assertThrows(IllegalStateException.class,
                () -> HardwareManager.startSession(context, own, profile, Runnable::run));
        // 0x25 is binary 100101, and keeping its five low bits gives 00101, which is 0x05; the
        // 0x20 bit is dropped.
        assertEquals(0x05, FeatureFlags.mask);

        SessionLogger.loggingEnabled = true;
        HardwareManager.stopService();
        assertFalse(SessionLogger.loggingEnabled);
    }
}
