/*
 * Sets SessionLogger's static session, enablement and last-value map by hand, then records values
 * and an error for the active session and for another session. Only calls for the active session
 * change the map, and an error replaces the key's value with the exception's simple class name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionLoggerTest {

    @Test
    public void recordsOnlyTheActiveSessionsChangedValues() {
        // The map and the flags are static, so they are reset here to keep values from other runs
        // out of the checks.
        SessionLogger.lastValues.clear();
        SessionLogger.activeSessionId = 7;
        SessionLogger.loggingEnabled = true;
        // Session 8 is not the active session 7, so this value is dropped.
        SessionLogger.recordValue(8, "dns", "1.1.1.1");
        assertNull(SessionLogger.lastValues.get("dns"));
        SessionLogger.recordValue(7, "dns", "1.1.1.1");
        assertEquals("1.1.1.1", SessionLogger.lastValues.get("dns"));
        // The error replaces the stored value with the exception's simple class name.
        SessionLogger.recordError(7, "dns", new IllegalStateException());
        assertEquals("IllegalStateException", SessionLogger.lastValues.get("dns"));
        assertTrue(SessionLogger.isActive(7));
        assertFalse(SessionLogger.isActive(0));
    }
}
