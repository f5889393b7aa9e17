/*
 * Builds MainActivity through Robolectric and expects setup to end in IllegalStateException. It
 * then inspects what was already in place: the Application is a HostApplication and is the same
 * object AppResources keeps as sAppContext, and the launcher shows the bottom navigation while
 * hiding the navigation rail.
 */
package com.dalbelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dalbelix.app.x86_64.R;

import unnamed.AppResources;

/**
 * The Application, then the launcher activity with its bar. The hidden VM-folder name and the emptied display
 * table make the VM catalog refuse to load, so the start stops there, after the bar is up.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    @Test
    public void startsWithBarThenStopsAtTheHiddenCatalog() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // setup runs the whole lifecycle in one call; even though it throws partway,
        // controller.get still returns the activity built so far.
        assertThrows(IllegalStateException.class, controller::setup);

        assertTrue(RuntimeEnvironment.getApplication() instanceof HostApplication);
        assertSame(RuntimeEnvironment.getApplication(), AppResources.sAppContext);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.navigation_rail).getVisibility());
    }
}
