/*
 * Builds the environment check items twice, once before and once after Robolectric's PowerManager
 * shadow marks the app as exempt from battery optimisation. It then compares the state, text
 * resource and icon of the battery item each time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.PowerManager;

import com.dalbelix.app.x86_64.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The environment page's battery check follows the system's battery optimisation of the app. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentCheckTest {

    /**
     * Returns the first item whose label is the battery check. If there is none, it throws an
     * AssertionError so the test fails with a plain message instead of a NullPointerException.
     */
    private static CheckItem battery(List<CheckItem> items) {
        for (CheckItem item : items) {
            if (item.label == R.string.check_battery) {
                return item;
            }
        }
        throw new AssertionError("no battery check");
    }

    @Test
    public void batteryCheckOffersTheOptimisationRequestUntilExempt() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes getInstance build a helper for this test's application.
        DeviceCheckHelper.instance = null;
        DeviceCheckHelper helper = DeviceCheckHelper.getInstance(app);

        CheckItem optimised = battery(helper.buildStatusItems());
        assertEquals(CheckState.OFF, optimised.state);
        assertEquals(R.string.check_battery_action, optimised.formatRes);
        assertEquals(CheckIcon.BATTERY, optimised.level);

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The same helper gives a different result on the second call, so buildStatusItems reads
        // the exemption afresh each time rather than caching it.
        CheckItem exempt = battery(helper.buildStatusItems());
        assertEquals(CheckState.READY, exempt.state);
        assertEquals(R.string.check_battery_ready, exempt.formatRes);
        assertEquals(CheckIcon.CHECK, exempt.level);
    }
}
