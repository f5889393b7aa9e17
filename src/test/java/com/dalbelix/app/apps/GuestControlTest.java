/*
 * Starts GuestControl for session 7 in the app's files folder and adds a listener that collects
 * JSON messages. It then runs GuestMessageHandler by hand with the same body under session 8 and
 * then session 7. Only the session 7 message is delivered and marks the control connected. After
 * stop, the control is disconnected and request throws ControlException.
 */
package com.dalbelix.app.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ControlException;
import unnamed.GuestMessageHandler;
import unnamed.MessageListener;

/** Guest messages of the current session reach the listeners; requests fail while no guest is connected. */
@RunWith(RobolectricTestRunner.class)
public class GuestControlTest {

    @Test
    public void messagesOfTheSessionReachListenersAndStaleOnesAreIgnored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GuestControl.start(context, context.getFilesDir(), 7L);
        List<JSONObject> received = new ArrayList<>();
        MessageListener listener = received::add;
        GuestControl.listeners.add(listener);
        try {
            // The third argument is the message's session; 8 differs from the 7 passed to start,
            // so the message is dropped and connected stays false.
            new GuestMessageHandler("{\"x\":1}".getBytes(StandardCharsets.UTF_8), true, 8L).run();
            assertTrue(received.isEmpty());
            assertFalse(GuestControl.connected);

            new GuestMessageHandler("{\"x\":1}".getBytes(StandardCharsets.UTF_8), true, 7L).run();
            assertEquals(1, received.size());
            assertEquals(1, received.get(0).getInt("x"));
            assertTrue(GuestControl.connected);
        } finally {
            // listeners is a static list, so the listener is removed in finally to keep it out of
            // later tests even when an assert fails.
            GuestControl.listeners.remove(listener);
            GuestControl.stop();
        }
        assertFalse(GuestControl.connected);
        assertThrows(ControlException.class, () -> GuestControl.request(new JSONObject(), -1, 1000));
    }
}
