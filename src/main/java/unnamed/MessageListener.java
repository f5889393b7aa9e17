/*
 * A single-method callback, so a lambda can receive each parsed JSON message.
 */
package unnamed;

import org.json.JSONObject;

/** Receives the guest's messages from the guest channel. */
public interface MessageListener {
    void onMessageReceived(JSONObject payload);
}
