/*
 * Connects activities and their drawing surfaces to a native display session through static native
 * calls and shared static state. start opens a session for one scene id and stop closes it. In
 * between, attachSurface, detachActivity and deactivate hand the display from one activity to
 * another. Whenever both locks are held, surfaceLock is taken before stateLock. Waits on the
 * optional GpuServiceConnection happen while holding only surfaceLock, and the state is then
 * checked or updated again under stateLock.
 */
package com.dalbelix.app.runtime;

import android.view.Surface;

import com.dalbelix.app.DisplayActivity;

import unnamed.GpuServiceConnection;
import unnamed.StringDecoder;

public final class DisplayBridge {

    static {
        // The native library is loaded when the class initializes, so it is present before any
        // native method below is called.
        System.loadLibrary(StringDecoder.decode(new byte[]{}, ""));
    }

    /**
     * stateLock guards the session fields below; surfaceLock serializes start, stop, attach and
     * detach so that a handover cannot interleave with another.
     */
    public static final Object stateLock = new Object();
    public static final Object surfaceLock = new Object();

    public static DisplayActivity activeActivity;
    public static long pendingToken;
    /**
     * Zero means no session is open; start sets it and stop clears it.
     */
    public static long sessionId;
    public static GpuServiceConnection sessionListener;

    private static native boolean nativeStart(String dataDir, int[] wh, long scene, boolean frameSync);
    public static native void cancel();
    private static native void nativeStop();
    private static native void nativeSurface(Surface surface);
    private static native void nativeActive(boolean active);
    private static native int nativeState();
    public static native boolean touch(int action, int index, int pointerId, int[] touch, float[] pressure, long scene, long ts);
    public static native boolean back();
    public static native boolean home();

    /**
     * Merges the native flags with the low two bits of the connection's capabilities, but only
     * while the connection is open and has no recorded failure; for example, native 4 with
     * capabilities 6 gives 4 | 2 = 6.
     */
    public static int queryState() {
        synchronized (stateLock) {
            int flags = nativeState();
            GpuServiceConnection connection = sessionListener;
            if (connection != null) {
                int healthy = 0;
                if (!connection.closed.get() && connection.failure.get() == null) {
                    healthy = connection.capabilities;
                }
                // only the two low bits are reported from the GPU connection
                flags |= healthy & 3;
            }
            return flags;
        }
    }

    public static void detachActivity(long scene, Object token) {
        GpuServiceConnection connection;
        synchronized (surfaceLock) {
            synchronized (stateLock) {
                // The call does nothing unless the token is the active activity; a scene of 0 is
                // accepted only while no session is open.
                if (activeActivity != token
                        || (sessionId != 0 && scene != sessionId)) {
                    return;
                }
                nativeActive(false);
                connection = sessionListener;
                if (connection == null) {
                    // Without a connection, the surface is released directly in native code; with
                    // one, the wait below handles the handover instead.
                    nativeSurface(null);
                }
            }
            // wait outside the state lock so the connection can finish its work
            if (connection != null) {
                // The result of the wait is ignored, so the activity is cleared even if
                // synchronization fails.
                connection.awaitSync();
            }
            synchronized (stateLock) {
                activeActivity = null;
            }
        }
    }


    public static void deactivate(DisplayActivity activity, long scene) {
        synchronized (stateLock) {
            if (activeActivity == activity && scene == sessionId) {
                nativeActive(false);
            }
        }
    }


    public static void attachSurface(DisplayActivity activity, Surface surface, long scene) {
        synchronized (surfaceLock) {
            GpuServiceConnection gpu = null;
            synchronized (stateLock) {
                // A scene of 0 or one from an earlier session is rejected, so stale surfaces
                // cannot attach after stop or a restart.
                if (scene == 0 || scene != sessionId) {
                    return;
                }
                // another activity still owns the display: release it through the connection first
                if (activeActivity != null && activeActivity != activity) {
                    gpu = sessionListener;
                }
                if (gpu != null) {
                    nativeActive(false);
                }
            }
            // If the previous owner's release does not synchronize, the new activity gives up and
            // the old owner stays recorded.
            if (gpu != null && !gpu.awaitSync()) {
                return;
            }
            synchronized (stateLock) {
                activeActivity = activity;
                GpuServiceConnection snapshot = sessionListener;
                if (snapshot != null) {
                    // With a connection, the surface goes through it; otherwise it is handed to
                    // native code directly.
                    snapshot.setSurface(surface);
                } else {
                    nativeSurface(surface);
                }
                nativeActive(true);
            }
        }
    }



    public static boolean start(String runtimeDir, int[] args, long scene, GpuServiceConnection gpu) {
        // The session fields change only after the native start succeeds; frame sync is requested
        // exactly when a GPU connection is supplied.
        if (!nativeStart(runtimeDir, args, scene, gpu != null)) {
            return false;
        }
        synchronized (surfaceLock) {
            synchronized (stateLock) {
                sessionId = scene;
                pendingToken = 0L;
                activeActivity = null;
                sessionListener = gpu;
            }
        }
        return true;
    }

    public static void stop() {
        GpuServiceConnection connection;
        synchronized (surfaceLock) {
            synchronized (stateLock) {
                // Clearing the session id first makes later attachSurface and deactivate calls
                // with the old scene fail their checks.
                sessionId = 0;
                pendingToken = 0L;
                connection = sessionListener;
            }
            if (connection != null) {
                connection.awaitSync();
            }
            synchronized (stateLock) {
                activeActivity = null;
                sessionListener = null;
            }
        }
        // The native session is stopped after the locks are released and the connection has been
        // waited on.
        nativeStop();
    }

}
