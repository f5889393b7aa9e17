/*
 * Hosts a PermissionRequester in a minimal HostActivity subclass, triggers one location request,
 * and checks the failure path. The recorded ask is rolled back, the denial callback's counter
 * rises to one, and the latest toast carries the failure text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.dalbelix.app.x86_64.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The location ask goes out through its launcher and is remembered in the preferences. The permission names are
 * hidden values, so the launch fails: the ask is undone in the field and in the preferences, the denial callback runs
 * and a toast says so.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionAskTest {

    /**
     * The subclass exists only to create the requester during onCreate and to count denial
     * callbacks.
     */
    public static class Host extends HostActivity {
        PermissionRequester location;
        int denied;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that a Material3 theme is already in place
            // when the activity builds its views.
            setTheme(com.google.android.material.R.style.Theme_Material3_DayNight);
            super.onCreate(savedInstanceState);
            location = new PermissionRequester(this, () -> denied++);
        }
    }

    @Test
    public void refusedAskRunsTheDenialPath() {
        // setup() takes the activity through create, start and resume, so the requester exists
        // before it is used.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertFalse(host.location.wasRequested());

        host.location.requestPermission();

        // wasRequested() and the requested field are checked separately, which covers both places
        // where the ask is recorded.
        assertFalse(host.location.wasRequested());
        assertFalse(host.location.requested);
        assertEquals(1, host.denied);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.capability_permission_request_failed),
                ShadowToast.getTextOfLatestToast());
    }
}
