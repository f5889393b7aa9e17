/*
 * Static state shared by the native upcall thread and the main thread, all guarded by lock. reboot
 * accepts a request only for the current nonzero session while no stop is requested. The task is
 * built from context, session, user id and generation as read under the lock at that moment.
 */
package com.dalbelix.app.hardware.power;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import unnamed.HostPowerTask;

/**
 * The guest's power requests: the native core calls {@link #reboot(long)} when the guest of a session asks to be
 * restarted; the restart runs once on the main thread (HostPowerTask) while that session is still the current one.
 */
public final class HostPowerManager {
    public static final Object lock = new Object();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static Context context;
    public static String userId;
    public static long sessionId;
    public static long generation;
    public static boolean stopRequested;
    public static boolean scheduled;

    private HostPowerManager() {
    }

    /** Native upcall: the guest of session {@code token} asks for a restart; false when it is not the current one. */
    public static boolean reboot(long token) {
        synchronized (lock) {
            // A token of 0 is always refused, even when sessionId is also 0 and no session is set.
            if (context == null || token == 0 || token != sessionId || stopRequested) {
                return false;
            }
            // This class only ever sets scheduled, never clears it. Further accepted requests
            // still return true but post nothing more.
            if (!scheduled) {
                scheduled = true;
                mainHandler.post(new HostPowerTask(context, sessionId, userId, generation));
            }
            return true;
        }
    }
}
