/*
 * Sets the static state of the host clipboard, power and brightness managers directly, then checks
 * how each reacts to requests tagged with a session id or VM key. Clipboard text reaches lastText
 * only while the display is focused. A reboot runs only for the current session id. Brightness is
 * applied to the window only when the VM shown matches the pending request.
 */
package com.dalbelix.app.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dalbelix.app.hardware.clipboard.HostClipboardManager;
import com.dalbelix.app.hardware.power.HostPowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.hardware.display.HostBrightnessManager;

import unnamed.BrightnessRequest;
import unnamed.FeatureFlags;
import unnamed.SessionLogger;

/** The guest's brightness, clipboard and power requests. */
@RunWith(RobolectricTestRunner.class)
public class HostRequestsTest {

    @Test
    public void hostClipGoesToTheGuestOnlyWhileTheDisplayIsFocused() {
        Application app = RuntimeEnvironment.getApplication();
        // This sets bit 3 of the feature mask; session 7 matches the id the clipboard manager is
        // created with below.
        FeatureFlags.mask = 1 << 3;
        SessionLogger.activeSessionId = 7;
        SessionLogger.loggingEnabled = true;
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "hello"));
        HostClipboardManager.instance = new HostClipboardManager(app, 7L);
        HostClipboardManager.updateSessionState(true, true);
        Looper clipLooper = HostClipboardManager.handler.getLooper();
        // The clipboard manager posts its work to its own handler's looper, so that looper must be
        // idled before its fields are read.
        shadowOf(clipLooper).idle();
        assertTrue(HostClipboardManager.instance.listening);
        assertEquals("hello", HostClipboardManager.instance.lastText);
        assertFalse(HostClipboardManager.instance.clipChanged);

        // A clip made while the display is not focused waits until focus comes back, then goes once.
        HostClipboardManager.updateSessionState(true, false);
        shadowOf(clipLooper).idle();
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "world"));
        shadowOf(clipLooper).idle();
        // Even after idling, lastText still holds hello, which shows the new clip was held back
        // rather than only queued.
        assertEquals("hello", HostClipboardManager.instance.lastText);
        HostClipboardManager.updateSessionState(true, true);
        shadowOf(clipLooper).idle();
        assertEquals("world", HostClipboardManager.instance.lastText);
        assertFalse(HostClipboardManager.instance.clipChanged);
    }

    @Test
    public void guestRebootRunsOnceForTheCurrentSessionOnly() {
        Application app = RuntimeEnvironment.getApplication();
        HostPowerManager.context = app;
        HostPowerManager.userId = "vm1";
        HostPowerManager.sessionId = 9L;
        HostPowerManager.stopRequested = false;
        HostPowerManager.scheduled = false;
        // 8 is not the sessionId set above, so the request is refused and nothing is scheduled.
        assertFalse(HostPowerManager.reboot(8L));
        assertTrue(HostPowerManager.reboot(9L));
        assertTrue(HostPowerManager.scheduled);
        // Draining the main looper runs the scheduled reboot work.
        shadowOf(Looper.getMainLooper()).idle();
        // The VM is not running here, so no restart: the request is dropped and a later one may come.
        assertFalse(HostPowerManager.scheduled);
    }

    @Test
    public void brightnessFollowsTheDisplaysCurrentSessionKey() {
        DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class).get();
        HostBrightnessManager.activeSession = null;
        HostBrightnessManager.currentRequest = new BrightnessRequest("vm2", 5L, 51);
        HostBrightnessManager.requestSession(activity, "vm1", true, true);
        // -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, so the window keeps the
        // system brightness, because the request is for vm2 while vm1 is shown.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The same display now shows the session that the request is for.
        HostBrightnessManager.requestSession(activity, "vm2", true, true);
        // The request's 51 on a 0 to 255 scale becomes 51 / 255 = 0.2 as the window's brightness
        // fraction.
        assertEquals(51 / 255f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The statics are cleared so later tests start with no session and no request.
        HostBrightnessManager.activeSession = null;
        HostBrightnessManager.currentRequest = null;
    }
}
