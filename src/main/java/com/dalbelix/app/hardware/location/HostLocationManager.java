/*
 * Mirrors the platform's location state into a native core and keeps the provider listeners in
 * step with it. demand() is the central step: it reads a feature flag, two permission and app-op
 * checks, the enabled providers, the location switch and whether a client is bound, and packs them
 * into a state mask, a capability mask and a status. It publishes a 32-byte little-endian buffer
 * whenever any of these change, and it re-arms the listeners through stopUpdates() and
 * requestProvider(). Each new listener is built with the current armingEpoch. A zero sessionId
 * makes demand() and publish() do nothing, and reset() zeroes it.
 */
package com.dalbelix.app.hardware.location;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Objects;

import unnamed.LocationUpdateListener;
import unnamed.NmeaMessageListener;
import unnamed.PermissionRequester;
import unnamed.FeatureFlags;
import unnamed.StringDecoder;
import unnamed.DemandRunnable;
import unnamed.AppOpsWatcher;
import unnamed.ProviderStateReceiver;
import unnamed.GnssStatusCallback;

/**
 * Bridge over {@link LocationManager}. Owns the platform listeners and publishes every state
 * change and every fix into the native core as a little-endian byte buffer.
 *
 * <p>{@link #sessionId} doubles as the "ready" gate: while it is 0 nothing is evaluated or
 * published.
 */
public final class HostLocationManager {

    static {
        // Decoded once at class load; the result is not kept.
        StringDecoder.decode(new byte[]{}, "");
    }

    // ---- publish types -----------------------------------------------------

    private static final int TYPE_LOCATION = 2;

    // ---- state mask --------------------------------------------------------
    private static final int STATE_AVAILABLE = 1, STATE_PERMISSION = 2, STATE_ACCESS = 4,
            STATE_PROVIDER = 8, STATE_INUSE = 16;

    // ---- published statuses ------------------------------------------------
    private static final int GNSS_NO_PROVIDER = -19, GNSS_NOT_PERMITTED = -13;

    /**
     * Delivers GNSS and NMEA callbacks and, below API 31, location updates on the main looper;
     * demand(long, int, int) also posts its runnable here.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Passed to nativePublish as the native handle; publish() reads it once, so a reset() between
     * calls simply stops delivery.
     */
    public static long sessionId;
    /**
     * Written into every buffer header by newBuffer(). It is bumped before each state publish but
     * not for location fixes, so consecutive fixes share the count of the last state buffer.
     */
    public static long updateCount = 1;

    // Last published state; a new buffer is only sent when one of these changes.
    public static int lastFlags = -1, lastStateFlags = -1, status = 0, lastMask;

    // --- host state -------------------------------------------------------
    public static Context context;
    /**
     * May be null. requestProvider() does not check it, which holds only because caps can be
     * nonzero just when featureCaps was computed inside demand()'s non-null branch.
     */
    public static LocationManager locationManager;
    /**
     * Replaced on every arm with a listener built from the new armingEpoch; stopUpdates() removes
     * it and sets it to null.
     */
    public static LocationUpdateListener locationListener;

    public static GnssStatusCallback gnssCallback;
    public static NmeaMessageListener nmeaListener;
    /**
     * Hold the platform's boolean results, so stopUpdates() unregisters only what was actually
     * accepted.
     */
    public static boolean gnssRegistered, nmeaRegistered;

    public static long armingEpoch; // epoch; every re-arm/stop bumps it
    public static int defaultIntervalMs = 1000;
    /**
     * Bit 1 selects high-accuracy quality in requestProvider(); bits 1 with 4 enable the GNSS
     * callback, and bits 1 with 8 enable the NMEA listener.
     */
    public static int requestedFlags; // provider bits currently armed
    public static int intervalMs; // interval armed on currently registered providers
    public static String activeProvider; // preferred provider at the time of arming

    // Elapsed-realtime nanos of the last time one of the low three state bits went away.
    public static long lastRealtimeNanos;
    public static long requestStartNanos;

    /**
     * Bits the core wants; demand() ANDs them with featureCaps. reset() clears them, so nothing is
     * armed until they are set again.
     */
    public static int permittedFlags;

    /**
     * Checked by reset() so it unregisters only what was registered; both flags are then cleared
     * unconditionally.
     */
    public static boolean receiverRegistered;
    public static boolean appOpsWatching;
    /**
     * The single registered client, held weakly.
     */
    public static WeakReference<PermissionRequester> clientRef = new WeakReference<>(null);
    /**
     * Final instances, so reset() can stop watching with the same object that was registered.
     */
    public static final AppOpsWatcher appOpsListener =
        new AppOpsWatcher();
    public static final ProviderStateReceiver stateReceiver =
        new ProviderStateReceiver();

    /**
     * Runs stopUpdates() first, while locationManager is still set, so the platform listeners are
     * really removed. The receiver and the app-op watcher are each released in their own try, so
     * one failure does not skip the other. The last published values are left as they are.
     */
    public static void reset() {
        stopUpdates();
        if (context != null) {
            try {
                if (receiverRegistered) {
                    context.unregisterReceiver(stateReceiver);
                }
            } catch (RuntimeException e) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
            }
            try {
                if (appOpsWatching) {
                    context.getSystemService(android.app.AppOpsManager.class).stopWatchingMode(
                            appOpsListener);
                }
            } catch (RuntimeException e) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
            }
        }
        appOpsWatching = false;
        receiverRegistered = false;
        sessionId = 0;
        requestedFlags = 0;
        permittedFlags = 0;
        locationManager = null;
        context = null;
    }

    /**
     * Evaluate the current state, publish it if it changed, and re-arm the provider listeners
     * when needed.
     */
    public static void demand() {
        // Nothing is evaluated before a session exists and a context is attached.
        if (sessionId == 0 || context == null) {
            return;
        }
        // A client counts only while its weak referent is still alive.
        boolean hasClient = clientRef.get() != null;

        // Evaluate the current state.
        final boolean featureEnabled = FeatureFlags.isEnabled(2);
        // The stricter check needs the feature flag plus a granted permission whose app-op is
        // allowed.
        final boolean hasPermission = featureEnabled && hasLocationAccess(context);
        // The broader check also passes when a second permission and app-op pair is granted.
        // hasPermission therefore implies hasAccess, but not the other way round.
        final boolean hasAccess = featureEnabled
                && (hasPermission
                || hasPermissionAndOp(context,
                        StringDecoder.decode(new byte[]{}, ""),
                        StringDecoder.decode(new byte[]{}, "")));
        boolean enabled = false;
        int featureCaps = 0;
        String pullFeedProvider = null;
        // A platform exception leaves whatever was already computed; for example, enabled can be
        // true while featureCaps is still 0.
        try {
            if (locationManager != null) {
                enabled = LocationManagerCompat.isLocationEnabled(locationManager);
                final List<String> enabledProviders = locationManager.getProviders(/*enabledOnly*/
                        true);
                // This provider being enabled offers all four capability bits, 1, 2, 4 and 8.
                if (enabledProviders.contains(StringDecoder.decode(new byte[]{}, ""))) {
                    featureCaps = 15;
                }
                // The first name wins over the second. The chosen name drives the first
                // registration attempt and the comparison with activeProvider that triggers a
                // re-arm.
                if (enabledProviders.contains(StringDecoder.decode(new byte[]{}, ""))) {
                    pullFeedProvider = StringDecoder.decode(new byte[]{}, "");
                } else if (enabledProviders.contains(StringDecoder.decode(new byte[]{}, ""))) {
                    pullFeedProvider = StringDecoder.decode(new byte[]{}, "");
                }
                if (pullFeedProvider != null) {
                    // Either preferred provider offers the low two bits, but never bits 4 or 8.
                    featureCaps |= 3;
                }
            }
        } catch (RuntimeException e) {
            Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
        }
        // Example: enabled, access and a client, with permittedFlags 13 and featureCaps 3, gives
        // 13 & 3 = 1.
        int currentPermission = enabled && hasAccess && hasClient
                ? permittedFlags & featureCaps : 0;
        if (!hasPermission) {
            // Without it, the low two bits only survive when a preferred provider was found.
            currentPermission &= pullFeedProvider == null ? 0 : 3;
        }
        // If neither low bit survives, bits 4 and 8 are dropped too. For example, 12 becomes 0, so
        // bits 4 and 8 are never armed on their own.
        if ((currentPermission & 3) == 0) {
            currentPermission = 0;
        }
        // Bit 1 means location is enabled, 2 means hasAccess, 4 means hasPermission, 8 means some
        // capability survived, and 16 means a client is bound.
        int featureFlags = (enabled ? STATE_AVAILABLE : 0)
                | (hasAccess ? STATE_PERMISSION : 0)
                | (hasPermission ? STATE_ACCESS : 0)
                | (currentPermission != 0 ? STATE_PROVIDER : 0)
                | (hasClient ? STATE_INUSE : 0);

        final int caps = currentPermission;
        int platformStatus;
        // Disabled gives -19 and no access gives -13. With access, the status is 0 when no low bit
        // is wanted or one is granted, -19 when a wanted low bit isn't offered, and otherwise
        // stays -13. Example: permittedFlags 1, featureCaps 15 and no client gives
        // currentPermission 0, so the status is -13.
        if (enabled) {
            platformStatus = GNSS_NOT_PERMITTED;
            if (hasAccess) {
                if ((permittedFlags & 3) == 0 || (currentPermission & 3) != 0) {
                    platformStatus = 0;
                } else if ((permittedFlags & featureCaps & 3) == 0) {
                    platformStatus = GNSS_NO_PROVIDER;
                }
            }
        } else {
            platformStatus = GNSS_NO_PROVIDER;
        }

        // Only the enabled, access and permission bits count; a change in the client or capability
        // bit alone does not set this.
        final boolean stateChanged = ((featureFlags ^ lastStateFlags) & 7) != 0;
        // Record when one of the low three state bits went away (not on the initial -1 value).
        if (lastStateFlags >= 0 && (lastStateFlags & ~featureFlags & 7) != 0) {
            lastRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        }
        if (stateChanged) {
            // A change in the low state bits also restarts the request timing.
            requestStartNanos = 0;
        }

        // Publish the state, only when it actually changed.
        if (featureCaps != lastFlags || featureFlags != lastStateFlags || platformStatus != status
                || caps != lastMask) {
            // Bumped before the buffer is built, so the header carries the new count.
            updateCount++;
            lastFlags = featureCaps;
            lastStateFlags = featureFlags;
            status = platformStatus;
            lastMask = caps;
            // The body is four ints, 16 bytes, making a 32-byte buffer with the header.
            ByteBuffer gnssStatusBuffer = newBuffer(1, 16);
            gnssStatusBuffer.putInt(featureCaps).putInt(featureFlags).putInt(status).putInt(caps);
            publish(gnssStatusBuffer);
            Log.i(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "") + featureFlags
                    + StringDecoder.decode(new byte[]{}, "") + caps
                    + StringDecoder.decode(new byte[]{}, "") + status);
        }

        // --- location providers ----------------------------------
        final boolean rearm = stateChanged || caps != requestedFlags
                || (caps != 0 && (defaultIntervalMs != intervalMs
                || !Objects.equals(pullFeedProvider, activeProvider)));
        // Example: caps stays 1 with no state change, but the preferred provider changes from the
        // first name to the second; that differs from activeProvider, so the listeners are
        // re-armed.
        if (rearm) {
            // stopUpdates() zeroes requestedFlags, so it is assigned only after this call.
            stopUpdates(); // bumps armingEpoch
            requestedFlags = caps;
            intervalMs = defaultIntervalMs;
            activeProvider = pullFeedProvider;
            if (caps != 0) {
                // Captured after the bump, so the listener and callbacks below carry the new
                // epoch.
                final long session = armingEpoch;
                locationListener = new LocationUpdateListener(session);
                // isExactProvider is true only when the preferred provider is one particular name
                // and registering it succeeded.
                boolean fine = pullFeedProvider != null && requestProvider(pullFeedProvider);
                boolean isExactProvider = fine && StringDecoder.decode(new byte[]{}, "").equals(pullFeedProvider);
                // Falls back to a fixed provider, unless that provider was the preferred one that
                // just failed.
                if (!fine && !StringDecoder.decode(new byte[]{}, "").equals(pullFeedProvider)) {
                    fine = requestProvider(StringDecoder.decode(new byte[]{}, ""));
                }
                // With location access, another provider is also requested when nothing is armed
                // yet, or when bit 1 is wanted and the exact provider isn't armed. OR-ing keeps an
                // earlier success.
                if (hasLocationAccess(context) && (!fine || (requestedFlags & 1) != 0 && !isExactProvider)) {
                    fine = requestProvider(StringDecoder.decode(new byte[]{}, "")) || fine;
                }
                if (!fine) {
                    // No provider could be armed: report it and clear the provider bit.
                    stopUpdates();
                    // The stop above left requestedFlags at 0 and this sets lastMask to 0. While
                    // caps stays nonzero, every later demand() therefore publishes again and
                    // retries the arm.
                    status = GNSS_NO_PROVIDER;
                    lastMask = 0;
                    lastStateFlags &= ~STATE_PROVIDER;
                    updateCount++;
                    ByteBuffer buffer = newBuffer(1, 16);
                    buffer.putInt(lastFlags).putInt(lastStateFlags).putInt(status).putInt(lastMask);
                    publish(buffer);
                } else {
                    try {
                        // Bit 4 can only come from featureCaps 15, so this callback needs that
                        // provider enabled and bit 1 granted.
                        if ((requestedFlags & 5) == 5) {
                            gnssRegistered = locationManager.registerGnssStatusCallback(gnssCallback =
                                            new GnssStatusCallback(session),
                                    mainHandler);
                        }
                        if ((requestedFlags & 9) == 9) {
                            nmeaRegistered = locationManager.addNmeaListener(nmeaListener =
                                            new NmeaMessageListener(session),
                                    mainHandler);
                        }
                    } catch (RuntimeException e) {
                        Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
                    }
                }
            }
        }
        // Access missing while a client is bound and permitted bits are wanted: let the client ask once.
        if (!hasAccess && hasClient && (permittedFlags & 3) != 0) {
            // The referent is read again, because it may have been collected since hasClient was
            // computed.
            PermissionRequester client = clientRef.get();
            // Both the client's own record and its requested field must show no earlier request,
            // so the prompt is shown at most once per client.
            if (client != null && !client.wasRequested() && !client.requested) {
                client.requestPermission();
            }
        }
    }

    /**
     * @return true if {@code perm} is granted and the app-op backing it is allowed, foreground
     * or default.
     */
    public static boolean hasPermissionAndOp(Context ctx, String perm, String op) {
        try {
            if (ctx.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) return false;
            android.app.AppOpsManager appOps =
                    ctx.getSystemService(android.app.AppOpsManager.class);
            if (appOps == null) return false;
            // API 29 and above use unsafeCheckOpNoThrow; older releases use checkOpNoThrow. Both
            // take the op by its string name for this app's uid and package.
            int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? appOps.unsafeCheckOpNoThrow(op, android.os.Process.myUid(),
                    ctx.getPackageName())
                    : appOps.checkOpNoThrow(op, android.os.Process.myUid(), ctx.getPackageName());
            // MODE_FOREGROUND passes, so a foreground-only grant counts as access. MODE_IGNORED
            // and MODE_ERRORED do not.
            return mode == android.app.AppOpsManager.MODE_ALLOWED
                    || mode == android.app.AppOpsManager.MODE_FOREGROUND
                    || mode == android.app.AppOpsManager.MODE_DEFAULT;
        } catch (RuntimeException e) {
            // Treat as no access.
            return false;
        }
    }

    /**
     * One fixed permission and app-op pair, used both for hasPermission and for the extra provider
     * attempt when arming.
     */
    public static boolean hasLocationAccess(Context ctx) {
        return hasPermissionAndOp(ctx, StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, ""));
    }

    /**
     * Allocate a payload with its 16-byte header: type, body size and update counter.
     */
    public static ByteBuffer newBuffer(int type, int capacity) {
        // The header is int type (4), int size (4) and long counter (8), 16 bytes in all. Callers
        // must write exactly capacity bytes after it, because publish() sends the whole backing
        // array.
        ByteBuffer buffer = ByteBuffer.allocate(16 + capacity).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.putInt(type).putInt(capacity).putLong(updateCount);
    }

    /**
     * Post a {@link DemandRunnable} carrying the given arguments to the main thread.
     */
    public static void demand(long delayNanos, int epoch, int required) {
        // Only posts the runnable; no state is evaluated on the calling thread.
        DemandRunnable runnable = new DemandRunnable(delayNanos, epoch, required);
        mainHandler.post(runnable);
    }

    public static void publish(ByteBuffer body) {
        long ptr = sessionId;
        if (ptr != 0) {
            // array() sends the whole backing buffer, header included, regardless of the buffer's
            // position.
            nativePublish(ptr, body.array());
        }
    }

    /**
     * Set or clear (identity check) the single live client, then re-evaluate.
     */
    public static void setClient(PermissionRequester client, boolean live) {
        // Binding replaces any earlier client. Unbinding clears the reference only if it still
        // points at the same instance, so a stale client's unbind cannot drop a newer one.
        if (live) {
            clientRef = new WeakReference<>(client);
        } else if (clientRef.get() == client) {
            clientRef.clear();
        }
        // Re-evaluates in both cases, so the client bit and the arming follow at once.
        demand();
    }

    /**
     * Publish a fix with flags telling which optional fields are present.
     */
    public static void publishLocation(Location location, int type) {
        // Bits 1 and 16 are fixed. 2, 4 and 8 mark altitude, speed and bearing; 32, 64 and 128
        // mark their accuracies.
        int lfFlags = 0x11 // always set
                | (location.hasAltitude() ? 2 : 0)
                | (location.hasSpeed() ? 4 : 0)
                | (location.hasBearing() ? 8 : 0)
                | (location.hasVerticalAccuracy() ? 32 : 0)
                | (location.hasSpeedAccuracy() ? 64 : 0)
                | (location.hasBearingAccuracy() ? 128 : 0);
        // The body is 3 doubles (24), 6 floats (24), 3 longs (24) and 2 ints (8), 80 bytes, making
        // 96 with the header.
        ByteBuffer buffer = newBuffer(TYPE_LOCATION, 80);
        buffer.putDouble(location.getLatitude()).putDouble(location.getLongitude())
                .putDouble(location.getAltitude());
        buffer.putFloat(location.getSpeed()).putFloat(location.getBearing())
                .putFloat(location.getAccuracy());
        // The accuracies are written even when absent; lfFlags tells the reader which of them
        // carry meaning.
        buffer.putFloat(location.getVerticalAccuracyMeters())
                .putFloat(location.getSpeedAccuracyMetersPerSecond())
                .putFloat(location.getBearingAccuracyDegrees());
        // The uncertainty is clamped to at least 0 and is 0 below API 29.
        buffer.putLong(location.getTime()).putLong(location.getElapsedRealtimeNanos())
                .putLong(Build.VERSION.SDK_INT >= 29 && location.hasElapsedRealtimeUncertaintyNanos()
                        ? Math.max(0L, (long) location.getElapsedRealtimeUncertaintyNanos()) : 0L);
        buffer.putInt(type).putInt(lfFlags);
        publish(buffer);
    }

    /**
     * Cancel every tracking listener and clear the tracking state.
     */
    public static void stopUpdates() {
        ++armingEpoch; // invalidate callbacks from the dropped listeners
        // A stop always discards the pending request timing, even when nothing was armed.
        requestStartNanos = 0;
        // Without a manager the platform removals are skipped, but the local fields below are
        // still cleared.
        if (locationManager != null) {
            try {
                if (locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                }
            } catch (RuntimeException e) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
            }
            try {
                // Unregisters only when registration returned true, mirroring the recorded flags.
                if (gnssRegistered) {
                    locationManager.unregisterGnssStatusCallback(gnssCallback);
                }
            } catch (RuntimeException e) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
            }
            try {
                if (nmeaRegistered) {
                    locationManager.removeNmeaListener(nmeaListener);
                }
            } catch (RuntimeException e) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
            }
        }
        locationListener = null;
        gnssCallback = null;
        nmeaListener = null;
        nmeaRegistered = gnssRegistered = false;
        // Zeroing this makes the next demand() with nonzero caps see a difference and re-arm.
        requestedFlags = 0;
    }

    /**
     * Whether any of {@code mask} is armed, the state allows it, a client is bound and location
     * is enabled.
     */
    public static boolean isRequestActive(int mask) {
        // lastStateFlags bit 2 is the hasAccess bit from the last published state. The location
        // switch, by contrast, is read again here.
        if (context == null || sessionId == 0 || (mask & requestedFlags) == 0
                || (lastStateFlags & 2) == 0) return false;
        try {
            if (clientRef.get() != null) {
                LocationManager manager = locationManager;
                if (manager != null && LocationManagerCompat.isLocationEnabled(manager)) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
        }
        return false;
    }

    // Register the current listener on one provider at the armed interval; false if the
    // provider is disabled or registration fails.
    public static boolean requestProvider(String provider) {
        try {
            // A disabled provider is rejected before registering, which lets demand() move on to
            // its fallbacks.
            if (!locationManager.isProviderEnabled(provider)) {
                return false;
            }
            // API 31 and above use a LocationRequest whose quality follows bit 1; older releases
            // pass intervalMs with a zero minimum distance.
            if (Build.VERSION.SDK_INT >= 31) {
                final int quality = (requestedFlags & 1) != 0
                        ? LocationRequest.QUALITY_HIGH_ACCURACY
                        : LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
                LocationRequest request = new LocationRequest.Builder(intervalMs)
                        .setQuality(quality)
                        .build();
                locationManager.requestLocationUpdates(provider, request,
                        context.getMainExecutor(), locationListener);
            } else {
                locationManager.requestLocationUpdates(provider, intervalMs, 0.0f,
                        locationListener, Looper.getMainLooper());
            }
            Log.i(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "") + provider
                    + StringDecoder.decode(new byte[]{}, "") + intervalMs);
            return true;
        } catch (RuntimeException e) {
            Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "").concat(provider), e);
            return false;
        }
    }

    /**
     * Receives the session handle and the full little-endian buffer built by newBuffer().
     */
    private static native void nativePublish(long ptr, byte[] data);
}
