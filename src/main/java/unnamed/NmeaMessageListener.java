/*
 * Packs the NMEA sentences of one arming into buffers and publishes them through
 * HostLocationManager.
 */
package unnamed;

import android.location.OnNmeaMessageListener;

import com.dalbelix.app.hardware.location.HostLocationManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** NMEA sentences of one arming, published as type 4: timestamp, length, then the ASCII sentence. */
public final class NmeaMessageListener implements OnNmeaMessageListener {
    public final long session;

    public NmeaMessageListener(long session) {
        this.session = session;
    }

    @Override
    public final void onNmeaMessage(String message, long timestamp) {
        // Stale sessions, a zero sessionId and null sentences are all dropped before any buffer is
        // made.
        if (session != HostLocationManager.armingEpoch || HostLocationManager.sessionId == 0 || message == null) {
            return;
        }
        byte[] text = message.getBytes(StandardCharsets.US_ASCII);
        // The payload is 8 bytes of timestamp, 4 bytes of length and the text, so a 70-character
        // sentence needs 82 bytes.
        ByteBuffer buffer = HostLocationManager.newBuffer(4, 12 + text.length);
        buffer.putLong(timestamp).putInt(text.length).put(text);
        HostLocationManager.publish(buffer);
    }
}
