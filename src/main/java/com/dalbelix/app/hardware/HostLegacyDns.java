/*
 * Passes the default network's DNS servers and private-DNS status to native code, on Android
 * releases before Q only. start replaces any instance in the static current field, registers a
 * default network callback, then feeds the active network's link properties through
 * applyDnsServers to nativeConfigure. stop unregisters the callback and resets the native side to
 * an empty configuration.
 */
package com.dalbelix.app.hardware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.util.Log;

import unnamed.SessionLogger;
import unnamed.StringArrayGenerator;
import unnamed.PropertyExtractor;
import unnamed.StringDecoder;

final class HostLegacyDns {
  public static HostLegacyDns current;

  public final ConnectivityManager connectivityManager;
  public final long errorReportId;
  public final DefaultNetworkCallback networkCallback = new DefaultNetworkCallback(this);

  /**
   * Set only after registerDefaultNetworkCallback returns, so stop unregisters only a callback
   * that was actually registered.
   */
  public boolean callbackRegistered;
  public Network network;

  public HostLegacyDns(Context context, long errorReportId) {
    connectivityManager = context.getSystemService(ConnectivityManager.class);
    this.errorReportId = errorReportId;
  }

  public final void applyDnsServers(LinkProperties linkProperties) {
    try {
      // A null linkProperties gives an empty server list; otherwise each DNS server address is
      // mapped through PropertyExtractor and collected into a String array.
      String[] dnsServers =
          (linkProperties == null)
              ? new String[0]
              : (String[]) linkProperties.getDnsServers().stream()
                  .map(new PropertyExtractor((byte) 2))
                  .toArray(new StringArrayGenerator((byte) 1));
      long networkHandle = (network == null) ? 0 : network.getNetworkHandle();
      nativeConfigure(networkHandle, dnsServers, hasPrivateDns(linkProperties));
    } catch (RuntimeException exception) {
      // Any runtime failure leaves native code with handle 0, no servers and private DNS off
      // instead of a partial configuration, and then the error is recorded.
      HostLegacyDns.nativeConfigure(/* networkHandle= */ 0, new String[0], /* usePrivateDns= */ false);
      SessionLogger.recordError(
          errorReportId,
          StringDecoder.decode(new byte[] {}, ""),
          exception);
    }
  }

  private boolean hasPrivateDns(LinkProperties linkProperties) {
    // Private DNS state can only be read from API level P; it counts as in use when it is active
    // or a server name is configured.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && linkProperties != null
        && (linkProperties.isPrivateDnsActive() || linkProperties.getPrivateDnsServerName() != null);
  }

  public static synchronized void start(Context context, long errorReportId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return;
    }
    // Any previous instance is torn down first, with its callback unregistered and native state
    // reset; the nested lock is reentrant because both methods synchronize on the class.
    stop();
    try {
      current = new HostLegacyDns(context, errorReportId);
    } catch (RuntimeException exception) {
      SessionLogger.recordError(
          errorReportId,
          StringDecoder.decode(new byte[] {}, ""),
          exception);
      return;
    }
    try {
      if (current.connectivityManager != null) {
        current.connectivityManager.registerDefaultNetworkCallback(current.networkCallback);
        current.callbackRegistered = true;
      }
    } catch (RuntimeException exception) {
      SessionLogger.recordError(
          errorReportId
              ,
          StringDecoder.decode(new byte[] {}, ""),
          exception);
    }
    try {
      // With no ConnectivityManager or no active network, applyDnsServers receives null and
      // configures an empty list.
      current.network =
          (current.connectivityManager == null)
              ? null
              : current.connectivityManager.getActiveNetwork();
      current.applyDnsServers(
          (current.network == null)
              ? null
              : current.connectivityManager.getLinkProperties(current.network));
    } catch (RuntimeException exception) {
      nativeConfigure(/* networkHandle= */ 0, new String[0], /* usePrivateDns= */ false);
      SessionLogger.recordError(
          errorReportId
              ,
          StringDecoder.decode(new byte[] {}, ""),
          exception);
    }
  }

  private static native void nativeConfigure(
      long networkHandle, String[] dnsServers, boolean usePrivateDns);

  public static synchronized void stop() {
    HostLegacyDns localCurrent = current;
    current = null;
    if (localCurrent == null) {
      return;
    }
    try {
      if (localCurrent.callbackRegistered) {
        localCurrent.connectivityManager.unregisterNetworkCallback(localCurrent.networkCallback);
      }
    } catch (RuntimeException exception) {
      Log.w(StringDecoder.decode(new byte[] {}, ""),
          StringDecoder.decode(new byte[] {}, ""), exception);
    } finally {
      // The finally block resets the flag and the native configuration even when unregistering
      // throws.
      localCurrent.callbackRegistered = false;
      nativeConfigure(/* networkHandle= */ 0, new String[0], /* usePrivateDns= */ false);
    }
  }
}
