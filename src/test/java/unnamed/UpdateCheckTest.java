/*
 * Asks AppForegroundTracker for an update check, waits for its worker to finish, and then drains
 * the main looper where the result is published. Only after that does the test read the final
 * state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An asked-for update check runs on the tracker's worker and its outcome is published on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void requestedCheckPublishesItsOutcome() throws Exception {
        // Clearing the singleton gives a tracker whose state starts from no earlier checks.
        AppForegroundTracker.instance = null;
        AppForegroundTracker tracker = AppForegroundTracker.getInstance(RuntimeEnvironment.getApplication());

        tracker.requestCheck(true);
        // checking is already true when requestCheck returns, before the worker has run.
        assertTrue(tracker.getState().checking);

        // The worker is single-threaded: once this runs, the check has finished and posted its result.
        tracker.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // The outcome is posted to the main looper, so it becomes visible only after idling.
        shadowOf(Looper.getMainLooper()).idle();

        UpdateState state = tracker.getState();
        assertFalse(state.checking);
        // The update address is a hidden value, so the fetch fails and the check ends as failed.
        assertTrue(state.failed);
        // After this single check, both the state's version and pendingForce read 1.
        assertEquals(1L, state.version);
        // The check was asked for, so its outcome is marked for a toast.
        assertEquals(1L, tracker.pendingForce);
    }
}
