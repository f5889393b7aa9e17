/*
 * Keeps a brightness override on the window of one DisplayActivity at a time, driven by a request
 * that other threads may replace. requestSession, on the main thread, binds or refreshes the
 * session for an activity and applies at once. accept checks a token and brightness against the
 * current request under lock, swaps in a new request when the value changes, and posts a deferred
 * apply through onRequestChanged. applyPendingBrightness compares the request with the session and
 * either sets the requested level or puts back the session's original brightness. All state lives
 * in static fields, and currentRequest is read and written only while holding lock.
 */
package com.dalbelix.app.hardware.display;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.dalbelix.app.DisplayActivity;

import unnamed.BrightnessRequest;
import unnamed.BrightnessSession;
import unnamed.ErrorReporter;
import unnamed.HostStepTask;
import unnamed.StringDecoder;

public final class HostBrightnessManager {

	static {
		StringDecoder.decode(new byte[]{}, "");
	}
	/**
	 * Guards currentRequest, which accept may replace from a thread other than the one that reads
	 * it in applyPendingBrightness.
	 */
	public static final Object lock = new Object();
   public static final Handler mainHandler = new Handler(Looper.getMainLooper());
   public static BrightnessSession activeSession;
   public static BrightnessRequest currentRequest;
   public static boolean applyScheduled;
   public static void requestSession(DisplayActivity activity, String sessionKey, boolean active, boolean visible) {
   	assertMainThread();
       // A new session is made only when there is none or it belongs to another activity. Repeat
       // calls for the same activity just update its fields below.
       if (activeSession == null || activeSession.activityRef.get() != activity) {
           // An inactive, hidden, finishing or destroyed activity gets no session. Returning here
           // leaves any existing session untouched.
           if (!active || !visible || activity.isFinishing() || activity.isDestroyed()) {
            	return;
       	}
           // Restores the old activity's brightness before the session moving to another activity
           // is dropped, so the old window does not keep the override.
           if (activeSession != null && activeSession.applied) {
           	applyBrightness(activeSession, activeSession.originalBrightness, false);
           }
           activeSession = new BrightnessSession(activity, sessionKey);
       }
       BrightnessSession session = activeSession;
       // The key, enabled and visible flags are refreshed on every call, and the result is applied
       // at once rather than waiting for a posted task.
       session.key = sessionKey;
       session.enabled = active;
       session.visible = visible;
       applyPendingBrightness();
   }
   public static void onRequestChanged() {
   	if (applyScheduled) {
       	return;
   	}
       // The flag is set before posting, so more changes made while it is set post no second task.
       applyScheduled = true;
       mainHandler.post(new HostStepTask((byte) 10));
   }
   public static void applyPendingBrightness() {
       BrightnessRequest request;
       synchronized (lock) {
           request = currentRequest;
       }
       // The request is read once under lock and then used as a snapshot, so a concurrent accept
       // cannot change it partway through the checks.
       BrightnessSession session = activeSession;
       if (session == null) {
       	return;
       }
       Activity activity = session.activityRef.get();
       if (activity == null) {
           // The activity has been collected, so the session is dropped and there is no window
           // left to restore.
           activeSession = null;
           return;
       }
       // Any mismatch, such as a hidden activity, no request, a key for another session or a
       // negative level, restores the original brightness, but only if an override was applied.
       if (!session.enabled || !session.visible || activity.isFinishing() || activity.isDestroyed() || request == null || !session.key.equals(request.key) || request.brightness < 0) {
           if (session.applied) {
           	applyBrightness(session, session.originalBrightness, false);
           }
           return;
       }
       // Scales the 0 to 255 level to a window brightness. For example, 128 gives 128 / 255 ≈
       // 0.502.
       applyBrightness(session, (float) request.brightness / 255f, true);
   }
   public static void assertMainThread() {
   	if (Looper.myLooper() == Looper.getMainLooper()) {
       	return;
   	}
       ErrorReporter.reportError(StringDecoder.decode(new byte[]{}, ""));
   }
   /**
    * Returns false for a level outside 0 to 255 or a token that does not match the current
    * request. It returns true for a matching token even when the level is unchanged, and in that
    * case nothing is posted.
    */
   public static boolean accept(long token, int brightness) {
   	if (brightness < 0 || brightness > 255) {
       	return false;
   	}
       synchronized (lock) {
           BrightnessRequest request = currentRequest;
           if (request == null || request.token != token) {
            	return false;
        		}
           if (request.brightness != brightness) {
           	// A new request object is built with the same key and token instead of changing the
           	// old one, so a snapshot already taken stays consistent.
           	currentRequest = new BrightnessRequest(request.key, token, brightness);
               onRequestChanged();
       	}
   	}
       return true;
   }
   public static void applyBrightness(BrightnessSession session, float value, boolean applied) {
   	Activity activity = session.activityRef.get();
       if (activity == null) {
       	return;
   	}
       try {
           Window window = activity.getWindow();
           WindowManager.LayoutParams params = window.getAttributes();
           // setAttributes is skipped when the value is already in place.
           if (Float.compare(params.screenBrightness, value) != 0) {
               params.screenBrightness = value;
               window.setAttributes(params);
           }
           // applied records whether the window holds the override or the original, and warned is
           // reset so that the next failure is logged.
           session.applied = applied;
           session.warned = false;
       }
       catch (RuntimeException error) {
           if (!session.warned) {
           	Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), error);
           }
       // After the first failure logs, later failures stay silent until a successful apply clears
       // warned.
       session.warned = true;
       }
}
}
