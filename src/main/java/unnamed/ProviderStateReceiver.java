/*
 * A broadcast receiver that ignores the intent's contents and calls the static
 * HostLocationManager.demand for every broadcast it is registered to receive.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbelix.app.hardware.location.HostLocationManager;

/** Location providers or the location mode changed: the location state is evaluated again. */
public final class ProviderStateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        HostLocationManager.demand();
    }
}
