/*
 * Relays every app-op change to HostLocationManager.demand. It is posted to that manager's main
 * handler, so the check runs there and not on the AppOps callback thread.
 */
package unnamed;

import android.app.AppOpsManager;

import com.dalbelix.app.hardware.location.HostLocationManager;

/** A location app-op changed: the location state is evaluated again on the main thread. */
public final class AppOpsWatcher implements AppOpsManager.OnOpChangedListener {
    @Override
    public final void onOpChanged(String op, String packageName) {
        HostLocationManager.mainHandler.post(HostLocationManager::demand);
    }
}
