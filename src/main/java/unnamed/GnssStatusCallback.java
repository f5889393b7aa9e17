/*
 * Host GNSS status callback for one location arming. It drops updates from an older arming or
 * while there is no session. Otherwise it packs the satellites into a type-3 buffer from
 * HostLocationManager and publishes it.
 */
package unnamed;

import android.location.GnssStatus;

import com.dalbelix.app.hardware.location.HostLocationManager;

import java.nio.ByteBuffer;

/**
 * Satellite status of one arming, published as type 3: the satellite count, then per satellite its
 * id, constellation, flags (1 used in fix, 2 almanac, 4 ephemeris), C/N0, elevation and azimuth.
 */
public final class GnssStatusCallback extends GnssStatus.Callback {
    public final long session;

    public GnssStatusCallback(long session) {
        this.session = session;
    }

    @Override
    public final void onSatelliteStatusChanged(GnssStatus status) {
        // A callback from a past arming has a different epoch than the current one and publishes
        // nothing. Nothing is published while sessionId is 0 either.
        if (session != HostLocationManager.armingEpoch || HostLocationManager.sessionId == 0) {
            return;
        }
        // At most 255 satellites are sent. Each takes six 4-byte fields, 24 bytes, after a 4-byte
        // count, so 10 satellites need 244 bytes.
        int count = Math.min(status.getSatelliteCount(), 255);
        ByteBuffer buffer = HostLocationManager.newBuffer(3, 4 + count * 24);
        buffer.putInt(count);
        for (int i = 0; i < count; i++) {
            // For example, a satellite used in the fix that has ephemeris but no almanac gets 1 |
            // 4 = 5.
            int flags = (status.usedInFix(i) ? 1 : 0)
                    | (status.hasAlmanacData(i) ? 2 : 0)
                    | (status.hasEphemerisData(i) ? 4 : 0);
            buffer.putInt(status.getSvid(i)).putInt(status.getConstellationType(i)).putInt(flags)
                    .putFloat(status.getCn0DbHz(i)).putFloat(status.getElevationDegrees(i))
                    .putFloat(status.getAzimuthDegrees(i));
        }
        HostLocationManager.publish(buffer);
    }
}
