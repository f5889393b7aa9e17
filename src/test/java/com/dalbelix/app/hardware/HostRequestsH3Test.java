package com.dalbelix.app.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.hardware.clipboard.HostClipboardManager;
import com.dalbelix.app.hardware.display.HostBrightnessManager;
import com.dalbelix.app.hardware.power.HostPowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BrightnessRequest;
import unnamed.FeatureFlags;
import unnamed.SessionLogger;

/** J19: the guest's brightness, clipboard and power requests. */
@RunWith(RobolectricTestRunner.class)
public class HostRequestsH3Test {

    @Test
    public void guestClipGoesToTheHostClipboardAndIsNotSentBack() {
        Application app = RuntimeEnvironment.getApplication();
        FeatureFlags.mask = 1 << 3;
        SessionLogger.activeSessionId = 7;
        SessionLogger.loggingEnabled = true;
        HostClipboardManager.instance = new HostClipboardManager(app, 7L);
        HostClipboardManager.updateSessionState(true, true);
        Looper clipLooper = HostClipboardManager.handler.getLooper();
        shadowOf(clipLooper).idle();
        assertTrue(HostClipboardManager.instance.listening);
        assertFalse(HostClipboardManager.receive(8L, "other session"));
        assertTrue(HostClipboardManager.receive(7L, "hello"));
        shadowOf(clipLooper).idle();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("hello", HostClipboardManager.instance.lastText);
    }

    @Test
    public void guestRebootRunsOnceForTheCurrentSessionOnly() {
        Application app = RuntimeEnvironment.getApplication();
        HostPowerManager.context = app;
        HostPowerManager.userId = "vm1";
        HostPowerManager.sessionId = 9L;
        HostPowerManager.stopRequested = false;
        HostPowerManager.scheduled = false;
        assertFalse(HostPowerManager.reboot(8L));
        assertTrue(HostPowerManager.reboot(9L));
        assertTrue(HostPowerManager.scheduled);
        shadowOf(Looper.getMainLooper()).idle();
        // The VM is not running here, so no restart: the request is dropped and a later one may come.
        assertFalse(HostPowerManager.scheduled);
    }
}
