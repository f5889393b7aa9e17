/*
 * Feeds one HostLegacyDns instance with the DNS servers of the network it follows. Every callback
 * takes the HostLegacyDns class lock and returns at once unless its owner is still
 * HostLegacyDns.current, so a callback left over from a replaced instance changes nothing.
 */
package com.dalbelix.app.hardware;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

/** Follows the default network for {@link HostLegacyDns} and hands its DNS servers on. */
final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final HostLegacyDns owner;

    DefaultNetworkCallback(HostLegacyDns owner) {
        this.owner = owner;
    }

    @Override
    public void onAvailable(Network network) {
        synchronized (HostLegacyDns.class) {
            if (HostLegacyDns.current != owner) return;
            owner.network = network;
            owner.applyDnsServers(owner.connectivityManager.getLinkProperties(network));
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        synchronized (HostLegacyDns.class) {
            if (HostLegacyDns.current != owner) return;
            owner.network = network;
            owner.applyDnsServers(linkProperties);
        }
    }

    @Override
    public void onLost(Network network) {
        synchronized (HostLegacyDns.class) {
            // The loss of some other network, such as an earlier default, is ignored, so it cannot
            // clear the servers of the network now followed.
            if (HostLegacyDns.current != owner || !network.equals(owner.network)) return;
            owner.network = null;
            owner.applyDnsServers(null);
        }
    }
}
