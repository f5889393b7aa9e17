/*
 * Builds a compact JSON description of the device's Wi-Fi IPv4 link from ConnectivityManager data.
 * getLocalNetworkInfo walks every network, keeps only Wi-Fi ones without a VPN transport, and asks
 * linkPropertiesToJson to describe each until one gives a result. linkPropertiesToJson picks the
 * first usable IPv4 address, the default IPv4 gateway and at most two IPv4 DNS servers. Each
 * instance also holds a LinkedHashMap whose iteration order the constructor chooses.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkInfoHelper {
	/**
	 * Iteration order depends on the constructor mode: access order for mode 1, insertion order
	 * otherwise.
	 */
	public final LinkedHashMap cache;
	public NetworkInfoHelper(byte mode) {
		switch (mode) {
			case 1: {
				// The third argument true makes get and put move an entry to the end, so iteration
				// runs from least to most recently used.
				this.cache = new LinkedHashMap(0, 0.75f, true);
				return;
			}
			default: {
				this.cache = new LinkedHashMap();
				return;
			}
		}
	}

    /**
     * Describes the link's interface, first usable IPv4 address, default IPv4 gateway and
     * up to two IPv4 DNS servers. Returns null when there is no interface or usable IPv4 address.
     */
    public static String linkPropertiesToJson(LinkProperties properties) throws JSONException {
        if (properties == null) return null;
        String interfaceName = properties.getInterfaceName();
        if (interfaceName == null) return null;
        LinkAddress ipv4Address = null;
        // Only the first qualifying address is kept; wildcard, loopback and multicast IPv4
        // addresses and all IPv6 addresses are passed over.
        for (LinkAddress candidate : properties.getLinkAddresses()) {
            InetAddress candidateAddress = candidate.getAddress();
            if (candidateAddress instanceof Inet4Address && !candidateAddress.isAnyLocalAddress()
                    && !candidateAddress.isLoopbackAddress() && !candidateAddress.isMulticastAddress()) {
                ipv4Address = candidate;
                break;
            }
        }
        if (ipv4Address == null) return null;

        // Stays an empty string when no default route has a usable IPv4 gateway, so the JSON
        // always carries this field.
        String gateway = "";
        for (RouteInfo route : properties.getRoutes()) {
            InetAddress gatewayAddress = route.getGateway();
            if (route.isDefaultRoute()
                    && gatewayAddress instanceof Inet4Address
                    && !gatewayAddress.isAnyLocalAddress()) {
                gateway = gatewayAddress.getHostAddress();
                break;
            }
        }

        JSONArray dnsServers = new JSONArray();
        for (InetAddress dnsAddress : properties.getDnsServers()) {
            // IPv6 servers and any IPv4 servers past the second are skipped; for example, a list
            // of three IPv4 servers yields only the first two, in order.
            if (dnsAddress instanceof Inet4Address && dnsServers.length() < 2) {
                dnsServers.put(dnsAddress.getHostAddress());
            }
        }

        // The values are interface name, host address, prefix length, gateway and the DNS array.
        // JSONObject.put may throw JSONException, which the method passes on to its caller.
        StringBuilder builder = new StringBuilder().append(new JSONObject()
                .put(StringDecoder.decode(new byte[0], ""), interfaceName)
                .put(StringDecoder.decode(new byte[0], ""),
                        ipv4Address.getAddress().getHostAddress())
                .put(StringDecoder.decode(new byte[0], ""),
                        ipv4Address.getPrefixLength())
                .put(StringDecoder.decode(new byte[0], ""), gateway)
                .put(StringDecoder.decode(new byte[0], ""), dnsServers)
                .toString());
        return StringDecoder.decode(new byte[]{64}, "", builder);
    }

    /**
     * Returns the description of the first Wi-Fi, non-VPN network that has a usable IPv4
     * address, or a fallback value when none is found or the lookup fails.
     */
    public static String getLocalNetworkInfo(
            ConnectivityManager connectivityManager) throws JSONException {
        // Only RuntimeException is caught, so a JSONException from linkPropertiesToJson leaves the
        // method instead of reaching the fallback.
        try {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities =
                        connectivityManager.getNetworkCapabilities(network);
                if (capabilities == null
                        || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_VPN)) {
                    continue;
                }
                LinkProperties properties =
                        connectivityManager.getLinkProperties(network);
                String json = linkPropertiesToJson(properties);
                // The first Wi-Fi network with a usable IPv4 address wins, and later networks are
                // not examined.
                if (json != null) return json;
            }
        } catch (RuntimeException e) {
            Log.w(StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""), e);
        }
        // Reached when no network qualifies or a platform call threw.
        return StringDecoder.decode(new byte[0], "");
    }
}
