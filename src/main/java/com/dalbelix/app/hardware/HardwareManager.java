package com.dalbelix.app.hardware;

import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.system.ErrnoException;
import android.util.Log;

import com.dalbelix.app.hardware.clipboard.HostClipboardManager;
import com.dalbelix.app.hardware.display.HostBrightnessManager;
import com.dalbelix.app.hardware.power.HostPowerManager;
import com.dalbelix.app.hardware.sensors.HostSensorManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONException;

import unnamed.BrightnessRequest;
import unnamed.BundleInstaller;
import unnamed.DeviceProfile;
import unnamed.ErrorReporter;
import unnamed.FeatureFlags;
import unnamed.HostServiceStarter;
import unnamed.NetworkInfoHelper;
import unnamed.RuntimeManager;
import unnamed.SessionLogger;
import unnamed.StartupTask;
import unnamed.HostStepTask;
import unnamed.StringDecoder;

/**
 * Entry point that starts and stops the host-side hardware bridges of a session.
 */
public final class HardwareManager {

    static {
        System.loadLibrary(StringDecoder.decode(new byte[]{}, ""));
    }

    // ── Public session lifecycle ──────────────────────────────────────────────

    /** Cryptographically secure PRNG used to draw non-zero session IDs. */
    public static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Ends the current session: marks the session log inactive, runs every
     * stop step in isolation and finally stops the native side.
     */
    public static void stopService() {
        synchronized (SessionLogger.class) {
            SessionLogger.loggingEnabled = false;
        }
        runSafely(StringDecoder.decode(new byte[]{}, ""), new HostStepTask((byte) 1));
        runSafely(StringDecoder.decode(new byte[]{}, ""), new HostStepTask((byte) 2));
        runSafely(StringDecoder.decode(new byte[]{}, ""), new HostStepTask((byte) 3));
        runSafely(StringDecoder.decode(new byte[]{}, ""), new HostStepTask((byte) 4));
        runSafely(StringDecoder.decode(new byte[]{}, ""), new HostStepTask((byte) 5));
        runSafely(StringDecoder.decode(new byte[]{}, ""), new HostStepTask((byte) 6));
        runSafely(StringDecoder.decode(new byte[]{}, ""), new HostStepTask((byte) 7));
        try {
            nativeStop();
        } finally {
            runSafely(StringDecoder.decode(new byte[]{}, ""), new HostStepTask((byte) 8));
        }
    }

    /**
     * Formats 6 bytes from {@code data} starting at {@code offset} as a MAC address string.
     * Uses {@link Locale#ROOT} so the output does not depend on the device locale.
     */
    public static String formatMacAddress(byte[] data, int offset) {
        StringBuilder sb = new StringBuilder(17);
        for (int j = 0; j < 6; j++) {
            if (j != 0) {
                sb.append(':');
            }
            int b = data[offset + j] & 0xff;
            if (j == 0) {
                b = (b & 0xfc) | 2;   // locally-administered, unicast
            }
            sb.append(String.format(Locale.ROOT, StringDecoder.decode(new byte[]{}, ""), b));
        }
        return sb.toString();
    }

    /**
     * Starts all host-side services of a session.
     *
     * <p>Checks that {@code paths} lives in the directory of the configured user,
     * derives the guest identity files from the configured token, draws a new
     * session ID and then brings up the network, brightness, power, native,
     * clipboard and sensor parts. Later steps that fail are logged and their
     * stop step is run; startup then continues.
     */
    public static void startSession(
            Context context,
            File paths, DeviceProfile config, Executor executor)
            throws ErrnoException, IOException, InterruptedException, JSONException {
        if (!config.userId.equals(paths.getParentFile().getName())) {
            ErrorReporter.reportError(StringDecoder.decode(new byte[]{}, ""));
            return;
        }

        FeatureFlags.mask = config.enabledMask & 0x1f;

        // Decode the 32-hex-character token into 16 raw bytes.
        String token = config.token;
        if (!token.matches(StringDecoder.decode(new byte[]{}, ""))) {
            ErrorReporter.reportError(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        byte[] tokenBytes = new byte[16];
        for (int j = 0; j < 16; j++) {
            tokenBytes[j] = (byte) Integer.parseInt(token.substring(j * 2, j * 2 + 2), 16);
        }
        // Derive the guest identity values from the token bytes.
        String derivedIds = new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(16 + (tokenBytes[0] & 0x7F))
                .append(StringDecoder.decode(new byte[]{}, "")).append(tokenBytes[1] & 0xff)
                .toString();
        String interfaceMacSrc = formatMacAddress(tokenBytes, 4);   // token bytes 4-9
        String interfaceMacDst = formatMacAddress(tokenBytes, 10);  // token bytes 10-15
        if (interfaceMacSrc.equals(interfaceMacDst)) {
            tokenBytes[15] ^= 0x01; // flip LSB to make MACs distinct
            interfaceMacDst = formatMacAddress(tokenBytes, 10);
        }

        StringBuilder options = new StringBuilder(StringDecoder.decode(new byte[]{}, ""))
            .append(token.substring(0, 8))
            .append(StringDecoder.decode(new byte[]{}, ""))
            .append(interfaceMacSrc)
            .append(StringDecoder.decode(new byte[]{}, ""))
            .append(interfaceMacDst)
            .append(StringDecoder.decode(new byte[]{}, ""))
            .append(derivedIds)
            .append(StringDecoder.decode(new byte[]{}, ""))
            .append(derivedIds);
        String optionsText = StringDecoder.decode(new byte[]{}, "", options);
        byte[] optionsBytes = optionsText.getBytes(StandardCharsets.US_ASCII);
        BundleInstaller.writeFileAtomically(paths, StringDecoder.decode(new byte[]{}, ""), optionsBytes);

        long sessionId;
        do {
            sessionId = secureRandom.nextLong();
        } while (sessionId == 0);        // session ID 0 is "no session" sentinel

        String userId = config.userId;
        synchronized (SessionLogger.class) {
            SessionLogger.logTag = userId;
            SessionLogger.activeSessionId = sessionId;
            SessionLogger.loggingEnabled = true;
            SessionLogger.lastValues.clear();
        }

        BundleInstaller.writeFileAtomically(paths, StringDecoder.decode(new byte[]{}, ""), String.format(Locale.ROOT, StringDecoder.decode(new byte[]{}, ""), sessionId).getBytes(StandardCharsets.US_ASCII));

        // Replace any previous writer and register its receiver and Wi-Fi network
        // callback; on any failure the new writer is torn down again.
        synchronized (ProxyConfigWriter.class) {
            ProxyConfigWriter.stop();
            ProxyConfigWriter writer = new ProxyConfigWriter(context, paths, executor, sessionId);
            ProxyConfigWriter.instance = writer;
            try {
                IntentFilter filter = new IntentFilter(StringDecoder.decode(new byte[]{}, ""));
                try {
                    if (Build.VERSION.SDK_INT >= 33) {
                        writer.context.registerReceiver(writer.stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        writer.context.registerReceiver(writer.stateReceiver, filter);
                    }
                    writer.receiverRegistered = true;
                } catch (RuntimeException e) {
                    SessionLogger.recordError(sessionId, StringDecoder.decode(new byte[]{}, ""), e);
                }
                if (writer.connectivityManager == null) {
                    throw new IOException(StringDecoder.decode(new byte[]{}, ""));
                }
                try {
                    NetworkRequest request = new NetworkRequest.Builder()
                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build();
                    writer.connectivityManager.registerNetworkCallback(request, writer.networkCallback);
                    writer.networkCallbackRegistered = true;
                } catch (RuntimeException e) {
                    Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
                    writer.defaultState = NetworkInfoHelper.getLocalNetworkInfo(writer.connectivityManager);
                    SessionLogger.recordError(sessionId, StringDecoder.decode(new byte[]{}, ""), e);
                }
                HostLegacyDns.start(context, sessionId);
                writer.update();
                SessionLogger.recordValue(sessionId, StringDecoder.decode(new byte[]{}, ""),
                        StringDecoder.decode(new byte[]{}, ""));
            } catch (Exception e) {
                ProxyConfigWriter.stop();
                throw e;
            }
        }

        if (userId == null || userId.isEmpty() || sessionId == 0L) {
            ErrorReporter.reportInvalidSession(StringDecoder.decode(new byte[]{}, ""));
            return;
        }

        synchronized (HostBrightnessManager.lock) {
            HostBrightnessManager.currentRequest = new BrightnessRequest(userId, sessionId, -1);
            HostBrightnessManager.onRequestChanged();
        }

        Context applicationContext = context.getApplicationContext();
        RuntimeManager jni = RuntimeManager.getInstance(applicationContext);
        long genAtStart = jni.generation.get();
        synchronized (HostPowerManager.lock) {
            HostPowerManager.context = applicationContext;
            HostPowerManager.userId = userId;
            HostPowerManager.sessionId = sessionId;
            HostPowerManager.generation = genAtStart;
            HostPowerManager.stopRequested = false;
        }

        if (!nativeStart(paths.toString(), sessionId)) {
            ErrorReporter.reportError(StringDecoder.decode(new byte[]{}, ""));
            return;
        }

        // Hand the clipboard start to the clipboard handler thread.
        String clipboardStep = StringDecoder.decode(new byte[]{}, "");
        HostStepTask clipboardRecovery = new HostStepTask((byte) 4);
        SessionLogger.recordValue(sessionId, clipboardStep, StringDecoder.decode(new byte[]{}, ""));
        try {
            HostClipboardManager.handler.post(new HostServiceStarter((byte) 0, sessionId, context));
        } catch (Exception e) {
            SessionLogger.recordError(sessionId, clipboardStep, e);
            runSafely(clipboardStep, clipboardRecovery);
        }

        String sensorStep = StringDecoder.decode(new byte[]{}, "");
        HostStepTask sensorRecovery = new HostStepTask((byte) 5);
        SessionLogger.recordValue(sessionId, sensorStep, StringDecoder.decode(new byte[]{}, ""));
        try {
            HostSensorManager.start(context, sessionId);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            SessionLogger.recordError(sessionId, sensorStep, e);
            runSafely(sensorStep, sensorRecovery);
        }

        runTrackedTask(sessionId, StringDecoder.decode(new byte[]{}, ""),
                new StartupTask((byte) 1, sessionId, context), new HostStepTask((byte) 8));
        runTrackedTask(sessionId, StringDecoder.decode(new byte[]{}, ""),
                new StartupTask((byte) 2, sessionId, context), new HostStepTask((byte) 7));
        runTrackedTask(sessionId, StringDecoder.decode(new byte[]{}, ""),
                new StartupTask((byte) 0, sessionId, context), new HostStepTask((byte) 6));
    }

// ── Native JNI methods ────────────────────────────────────────────────────

    /**
     * Starts the native side of the session.
     *
     * @param path      path of the session file.
     * @param sessionId ID of the session.
     * @return {@code false} if the native side could not be started.
     */
    private static native boolean nativeStart(String path, long sessionId);

    // Stops the native side.
    private static native void nativeStop();

// ── Internal ─────────────────────────────────────────────────────────────

    /**
     * Runs {@code task}. Any {@link Exception}
     * is logged under {@code step}, {@code recovery} is run in isolation, and startup continues with the remaining
     * subsystems.
     */
    public static void runTrackedTask(long sessionId, String step, StartupTask task, Runnable recovery)
            throws InterruptedException {
        SessionLogger.recordValue(sessionId, step, StringDecoder.decode(new byte[]{}, ""));
        try {
            task.run();
        } catch (Exception e) {
            SessionLogger.recordError(sessionId, step, e);
            runSafely(step, recovery);
        }
    }

    /**
     * Runs {@code recovery}; a {@link RuntimeException} is logged under
     * {@code step} and swallowed.
     */
    public static void runSafely(String step, Runnable recovery) {
        try {
            recovery.run();
        } catch (RuntimeException e) {
            Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "").concat(step), e);
        }
    }

}
