/*
 * Keeps static audio state that Android callbacks and native code share, with native code reached
 * through the handle in nativeHandle. Focus-state changes are stored and forwarded to native code,
 * and state 4 also drops the held focus request. Whether capture is allowed is recomputed from the
 * wanted flag, record permission, the client-silenced flag, microphone mute and a feature flag,
 * then pushed to native code. Playback-demand, recording-session and capture updates are posted to
 * the main looper. release zeroes nativeHandle, so later capture updates and
 * recording-configuration callbacks return early until a new handle is set.
 */
package com.dalbelix.app.hardware.audio;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import unnamed.CaptureAllowedUpdateTask;
import unnamed.FeatureFlags;
import unnamed.StringDecoder;
import unnamed.AudioRecordingTask;
import unnamed.AudioFocusRunnable;
import unnamed.SessionLogger;
import unnamed.RecordingConfigCallback;

/**
 * Holds the Android audio state shared with native code: focus,
 * recording-configuration updates and whether capture is allowed.
 */
public final class HostAudioManager {
    /**
     * Main-looper handler that the posting methods use, so that their work runs on the main
     * thread.
     */
    public static final Handler mainHandler =
            new Handler(Looper.getMainLooper());
    public static final RecordingConfigCallback recordingCallback =
            new RecordingConfigCallback();
    /**
     * Kept as a single instance so that release can cancel it with removeCallbacks.
     */
    public static final CaptureAllowedUpdateTask pendingCaptureUpdate =
            new CaptureAllowedUpdateTask((byte) 1);
    public static Application application;
    public static AudioManager audioManager;
    public static AudioFocusRequest focusRequest;
    /**
     * Zero means no native side; release sets it and the update methods check it.
     */
    public static long nativeHandle;
    public static long focusToken;
    /**
     * Copied from focusToken whenever state 4 is reported.
     */
    public static long savedFocusToken;
    /**
     * Incremented on every abandonAudioFocus call, even when there is no request to abandon.
     */
    public static long focusGeneration;
    public static int focusState;
    public static boolean active;
    public static boolean callbackRegistered;

    public static int sessionId;
    public static boolean recordingWanted;
    public static boolean clientSilenced;
    public static boolean captureAllowed;

    /**
     * Stores a focus-state change and reports it to native code. State 4
     * remembers the current token and drops any held focus request.
     */
    public static void setFocusState(int state) {
        focusState = state;
        if (state == 4) {
            // The token is saved before the native call, and focus is dropped only after native
            // code has seen state 4.
            savedFocusToken = focusToken;
        }
        nativeFocus(nativeHandle, focusToken, state);
        if (state == 4) {
            abandonAudioFocus();
        }
        Log.i(StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, "") + state +
                StringDecoder.decode(new byte[]{}, "") + Long.toUnsignedString(focusToken));
    }

    public static void release() {
        // The handle is kept locally so native code can still be told capture is off after the
        // field is zeroed.
        long handle = nativeHandle;
        nativeHandle = 0;
        active = false;
        abandonAudioFocus();
        unregisterRecordingCallback();
        // Stops a queued capture update from running after release.
        mainHandler.removeCallbacks(pendingCaptureUpdate);
        if (handle != 0) {
            nativeCaptureAllowed(handle, false);
        }
        application = null;
        audioManager = null;
    }

    public static void abandonAudioFocus() {
        focusGeneration++;
        AudioFocusRequest request = focusRequest;
        // The field is cleared before the call, so a second call has nothing to abandon; failures
        // are only logged.
        focusRequest = null;
        if (audioManager != null && request != null) {
            try {
                audioManager.abandonAudioFocusRequest(request);
            } catch (RuntimeException error) {
                Log.w(StringDecoder.decode(new byte[]{}, ""),
                        StringDecoder.decode(new byte[]{}, ""), error);
            }
        }
    }

    public static boolean hasRecordPermission(ContextWrapper context) {
        return context.checkSelfPermission(StringDecoder.decode(new byte[]{}, "")) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static void setRecordingWanted(boolean wanted) {
        // Off the main thread, the call re-posts itself and the posted call takes the main-thread
        // path.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setRecordingWanted(wanted));
            return;
        }
        recordingWanted = wanted;
        updateCaptureAllowed();
    }

    public static void updateCaptureAllowed() {
        // Both an application and a native handle are required; otherwise native code is not told
        // anything.
        if (application == null || nativeHandle == 0) return;
        boolean allowed = false;
        try {
            // Any false check gives false; for example, wanted plus permission but a muted
            // microphone gives false, and an exception leaves the default false.
            allowed = FeatureFlags.isEnabled(0) && recordingWanted &&
                    hasRecordPermission(application) && !clientSilenced && audioManager != null &&
                    !audioManager.isMicrophoneMute();
        } catch (RuntimeException error) {
            SessionLogger.recordError(
                    nativeHandle, StringDecoder.decode(new byte[]{}, ""), error);
        }
        if (allowed != captureAllowed) {
            captureAllowed = allowed;
            Log.i(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, "") + allowed);
        }
        // Native code is told on every call, even when the value did not change; only the log
        // entry depends on a change.
        nativeCaptureAllowed(nativeHandle, allowed);
    }

    public static void onRecordingConfigurationsChanged(
            List<AudioRecordingConfiguration> configurations) {
        // A session id of zero or below means no recording session to match.
        if (nativeHandle == 0 || sessionId <= 0) return;
        for (AudioRecordingConfiguration configuration : configurations) {
            // Only the first configuration with the matching session id is used, and when none
            // match, nothing changes.
            if (configuration.getClientAudioSessionId() == sessionId) {
                // Before Android Q the flag is always false.
                clientSilenced = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        configuration.isClientSilenced();
                updateCaptureAllowed();
                return;
            }
        }
    }

    /**
     * Posts one playback-demand update to the main looper.
     */
    public static void playbackDemand(long handle, long token, boolean playing) {
        mainHandler.post(new AudioFocusRunnable(handle, token, playing));
    }

    /**
     * The active parameter shadows the static field of the same name and is passed to the task as
     * given.
     */
    public static void recordingSession(int id, boolean active) {
        mainHandler.post(new AudioRecordingTask(id, active));
    }

    public static void unregisterRecordingCallback() {
        try {
            if (callbackRegistered && audioManager != null) {
                audioManager.unregisterAudioRecordingCallback(recordingCallback);
            }
        } catch (RuntimeException error) {
            Log.w(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""), error);
        } finally {
            // The flag is reset even when unregistering throws or audioManager is null.
            callbackRegistered = false;
        }
    }

    private static native void nativeFocus(
            long socket, long token, int state);

    private static native void nativeCaptureAllowed(
            long socket, boolean allowed);
}
