/*
 * Keeps a per-network description table current from ConnectivityManager callbacks and, after
 * every change, asks ProxyConfigWriter to rewrite its output. Table updates hold the
 * writer.networkInfo lock, and scheduleUpdate is called after that lock has been released.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.util.Log;

import com.dalbelix.app.hardware.ProxyConfigWriter;

import org.json.JSONException;

/**
 * The Wi-Fi network callback of ProxyConfigWriter: keeps each network's description (NetworkInfoHelper) in the
 * writer's network table and asks the writer to rewrite its files when the table changes.
 */
public final class NetworkCallbackAdapter extends ConnectivityManager.NetworkCallback {
    public final ProxyConfigWriter writer;

    public NetworkCallbackAdapter(ProxyConfigWriter writer) {
        this.writer = writer;
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        String description;
        try {
            description = NetworkInfoHelper.linkPropertiesToJson(linkProperties);
        } catch (JSONException e) {
            Log.w("NetworkCallbackAdapter", "network description failed", e);
            // A network whose description cannot be built is removed rather than left with stale
            // data.
            description = null;
        }
        synchronized (writer.networkInfo) {
            if (description == null) {
                writer.networkInfo.cache.remove(network);
            } else {
                writer.networkInfo.cache.put(network, description);
            }
        }
        // Called on both paths, so a removal is written out just as an update is.
        writer.scheduleUpdate();
    }

    @Override
    public void onLost(Network network) {
        synchronized (writer.networkInfo) {
            // A lost network leaves the table at once; removing a network that is not in the table
            // does nothing.
            writer.networkInfo.cache.remove(network);
        }
        writer.scheduleUpdate();
    }
}
