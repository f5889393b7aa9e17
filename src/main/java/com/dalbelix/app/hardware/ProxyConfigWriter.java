/*
 * Mirrors connectivity state and the default proxy into a single file, and rewrites it only when a
 * value changes. Only the writer held in the static instance field does any work. scheduleUpdate
 * and update return at once for any other object. stop clears the field, stops HostLegacyDns, and
 * unregisters the receiver and the network callback. scheduleUpdate posts one TaskDispatcher at a
 * time to the executor. update writes the state string, then validates the proxy host, port and
 * exclusions and writes a derived configuration string, reporting the problem and skipping that
 * write when a check fails.
 */
package com.dalbelix.app.hardware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.system.ErrnoException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.StateReceiver;
import unnamed.BundleInstaller;
import unnamed.StringDecoder;
import unnamed.TaskDispatcher;
import unnamed.NetworkInfoHelper;
import unnamed.NetworkCallbackAdapter;
import unnamed.ErrorReporter;
import unnamed.SessionLogger;

public final class ProxyConfigWriter {
  static {
    StringDecoder.decode(new byte[] {}, "");
  }

  public static volatile ProxyConfigWriter instance;

  public final ConnectivityManager connectivityManager;
  public final Context context;
  public final File file;
  public final Executor executor;
  /**
   * True while a task is pending; compareAndSet in scheduleUpdate lets only one caller post it,
   * and a rejected post clears it again.
   */
  public final AtomicBoolean scheduled = new AtomicBoolean();
  public final long errorReportId;
  public final NetworkInfoHelper networkInfo =
      new NetworkInfoHelper((byte) 0);

  public String defaultState =
      StringDecoder.decode(new byte[] {}, "");
  /**
   * Both start as null, so the first update writes both state and configuration. Each is set only
   * after its write returns, so a write that throws is attempted again on the next update.
   */
  public String lastConfig;
  public String lastState;
  /**
   * stop unregisters the network callback and the receiver only when these flags are set, and it
   * clears them even if unregistering throws.
   */
  public boolean networkCallbackRegistered;
  public boolean receiverRegistered;
  public final NetworkCallbackAdapter networkCallback =
      new NetworkCallbackAdapter(this);
  public final StateReceiver stateReceiver =
      new StateReceiver(this, (byte) 2);

  public ProxyConfigWriter(
      Context context, File file, Executor executor, long errorReportId) {
    this.context = context.getApplicationContext();
    this.file = file;
    this.executor = executor;
    this.errorReportId = errorReportId;
    connectivityManager = this.context.getSystemService(ConnectivityManager.class);
  }

  /** Returns true if {@code value} is non-null and every character is a visible
   * ASCII character (0x21..0x7e) other than '='.
   */
  public static boolean isValidToken(String value) {
    if (value == null) return false;
    // An empty string passes because the loop never runs; "a=b" fails on '=' and "a b" fails on
    // the space (0x20).
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c < 0x21 || c > 0x7e || c == '=') return false;
    }
    return true;
  }

  public static synchronized void stop() {
    HostLegacyDns.stop();
    // instance is cleared before unregistering, so scheduleUpdate and update on the old writer
    // become no-ops at once.
    ProxyConfigWriter localInstance = instance;
    instance = null;
    if (localInstance != null && localInstance.receiverRegistered) {
      try {
        localInstance.context.unregisterReceiver(localInstance.stateReceiver);
      } catch (RuntimeException exception) {
        Log.w(StringDecoder.decode(new byte[] {}, ""),
            StringDecoder.decode(new byte[] {}, ""),
            exception);
      } finally {
        localInstance.receiverRegistered = false;
      }
    }
    if (localInstance != null && localInstance.networkCallbackRegistered) {
      try {
        localInstance.connectivityManager.unregisterNetworkCallback(localInstance.networkCallback);
      } catch (RuntimeException exception) {
        Log.w(StringDecoder.decode(new byte[] {}, ""),
            StringDecoder.decode(new byte[] {}, ""),
            exception);
      } finally {
        localInstance.networkCallbackRegistered = false;
      }
    }
  }

  public final void scheduleUpdate() {
    if (instance != this) {
      return;
    }
    if (!scheduled.compareAndSet(/* expectedValue= */ false, /* newValue= */ true)) {
      return;
    }
    try {
      executor.execute(new TaskDispatcher(this, (byte) 16));
    } catch (RejectedExecutionException exception) {
      scheduled.set(/* newValue= */ false);
      SessionLogger.recordError(
          errorReportId,
          StringDecoder.decode(new byte[] {}, ""), exception);
    }
  }

  public final void update() throws ErrnoException, IOException {
    if (instance != this) {
      return;
    }
    String state = connectivityState();
    // The state is written before the proxy checks, so a failing check below still leaves the new
    // state in the file.
    if (!state.equals(lastState)) {
      BundleInstaller.writeFileAtomically(
          file, StringDecoder.decode(new byte[] {}, ""), state.getBytes(StandardCharsets.US_ASCII));
      lastState = state;
      Log.i(StringDecoder.decode(new byte[] {}, ""), StringDecoder.decode(new byte[] {}, ""));
    }
    String host = "";
    int port;
    String exclusions = "";
    ProxyInfo proxyInfo = connectivityManager.getDefaultProxy();
    // A null host or a port of 0 or less counts as no proxy: host stays empty and port becomes 0.
    if (proxyInfo != null && proxyInfo.getHost() != null && proxyInfo.getPort() > 0) {
      host = proxyInfo.getHost();
      port = proxyInfo.getPort();
      if (host.isEmpty()
          || host.length() > 255
          || !isValidToken(host)
          || port > 0xffff) {
        reportError(StringDecoder.decode(new byte[] {}, ""));
        return;
      }
      String[] exclusionList = proxyInfo.getExclusionList();
      if (exclusionList != null) {
        if (exclusionList.length > 256) {
          reportError(StringDecoder.decode(new byte[] {}, ""));
          return;
        }
        ArrayList<String> nonEmptyExclusions = new ArrayList<>();
        for (String exclusion : exclusionList) {
          // isValidToken accepts commas and empty strings, so commas are rejected here separately,
          // while empty entries pass and are dropped below.
          if (!isValidToken(exclusion) || exclusion.length() > 255 || exclusion.indexOf(',') >= 0) {
            reportError(
                StringDecoder.decode(new byte[] {},
                    ""));
            return;
          }
          if (!exclusion.isEmpty()) nonEmptyExclusions.add(exclusion);
        }
        exclusions = String.join(StringDecoder.decode(new byte[] {}, ""), nonEmptyExclusions);
      }
    } else {
      port = 0;
    }
    StringBuilder configBuilder =
        new StringBuilder(StringDecoder.decode(new byte[] {}, ""))
            .append(host)
            .append(StringDecoder.decode(new byte[] {}, ""))
            .append(port)
            .append(StringDecoder.decode(new byte[] {}, ""))
            .append(exclusions);
    String config = StringDecoder.decode(new byte[] {127}, "", configBuilder);
    if (!config.equals(lastConfig)) {
      // The cap is 65,536 characters. An oversized configuration is reported and lastConfig is
      // left unchanged, so the same oversized value is reported again on each update.
      if (config.length() > 64 * 1024) {
        reportError(StringDecoder.decode(new byte[] {}, ""));
        return;
      }
      BundleInstaller.writeFileAtomically(
          file, StringDecoder.decode(new byte[] {}, ""), config.getBytes(StandardCharsets.US_ASCII));
      lastConfig = config;
      Log.i(StringDecoder.decode(new byte[] {}, ""), new StringBuilder(StringDecoder.decode(new byte[] {}, ""))
          .append(!host.isEmpty())
          .toString());
    }
  }

  private String connectivityState() {
    // With the network callback registered, the state is the first value that networkInfo's cache
    // yields, read under its lock, or a fixed decoded string when the cache is empty; otherwise
    // defaultState is used.
    if (networkCallbackRegistered) {
      synchronized (networkInfo) {
        if (networkInfo.cache.isEmpty()) {
          return StringDecoder.decode(new byte[] {}, "");
        } else {
          return (String) networkInfo.cache.values().iterator().next();
        }
      }
    } else {
      return defaultState;
    }
  }

  private void reportError(String detail) {
    ErrorReporter.reportError(detail);
  }
}
