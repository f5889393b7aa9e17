/*
 * Drives TouchListener against a DisplayActivity whose active launch is a StatusRecord, and reads
 * the activity's touch tracker to see whether an ACTION_DOWN opened a gesture. The first touch
 * comes before readyGuestId is set, so it is consumed but not tracked. Once readyGuestId is 55,
 * the same touch counts one down pointer in scene 55, and reset closes it again.
 */
package com.dalbelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.OrientationHelper;
import unnamed.RuntimeManager;
import unnamed.StatusRecord;
import unnamed.TouchListener;

/** Touches on the guest display reach the guest core (stand-in) once the guest screen is ready. */
@RunWith(RobolectricTestRunner.class)
public class DisplayInputTest {

    @Test
    public void touchGoesToTheGuestAndAnOpenGestureIsCancelledOnReset() {
        DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class).get();
        // The 55L here is the value that readyGuestId is later set to, and the scene the tracker
        // is expected to report.
        StatusRecord session = new StatusRecord(720, 1280, 320, 60, 0, 55L, 0, 2, OrientationHelper.emptyRegion());
        RuntimeManager.getInstance(activity).activeLaunch = session;
        View view = new View(activity);
        // A 360 by 640 view for a 720 by 1280 session makes the view half the guest size on each
        // axis.
        view.layout(0, 0, 360, 640);
        TouchListener listener = new TouchListener(activity, (byte) 0);
        long now = SystemClock.uptimeMillis();

        // Not ready yet: nothing is sent and no gesture is open.
        assertTrue(listener.onTouch(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0)));
        assertEquals(0, activity.touchTracker.downPointers);

        activity.readyGuestId = 55L;
        assertTrue(listener.onTouch(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0)));
        assertEquals(1, activity.touchTracker.downPointers);
        assertEquals(55L, activity.touchTracker.scene);
        activity.touchTracker.reset();
        assertEquals(0, activity.touchTracker.downPointers);
    }
}
