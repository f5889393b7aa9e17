/*
 * Filters location fixes by arming session before handing them to HostLocationManager for
 * publishing.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.dalbelix.app.hardware.location.HostLocationManager;

/**
 * Fixes of one arming of the location providers; fixes arriving after a re-arm (another session
 * value) are dropped. GPS fixes are published as type 1, the others as type 2.
 */
public final class LocationUpdateListener implements LocationListener {
    public final long session;

    public LocationUpdateListener(long session) {
        this.session = session;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // A listener made for an earlier arming keeps its old session value, so its late fixes are
        // dropped; while sessionId is 0, every fix is dropped.
        if (session != HostLocationManager.armingEpoch || HostLocationManager.sessionId == 0) {
            return;
        }
        // The provider decides the type: GPS_PROVIDER gives 1, and any other provider, including a
        // null one, gives 2.
        HostLocationManager.publishLocation(location,
                LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 1 : 2);
    }
}
