/*
 * Carries host clipboard changes to the guest through one native call. The main thread only writes
 * the two volatile display flags and posts a StateRefresh. On the handler thread, the current
 * instance registers its system listener while sharing is on for its session, and publishes the
 * clip on the edge where forwarding turns on. publishDescription sends text only when clipChanged
 * is set and the text differs from the last text sent.
 */
package com.dalbelix.app.hardware.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import unnamed.ClipboardChangeListener;
import unnamed.FeatureFlags;
import unnamed.SessionLogger;
import unnamed.StringDecoder;

/**
 * Clipboard sharing from host to guest (capability bit 3). Host clips go to the guest while the display is resumed
 * and focused (Android lets only the focused app read the clipboard). Everything runs on {@link #handler}'s thread.
 */
public final class HostClipboardManager {
    public static final Handler handler;
    /**
     * Read by StateRefresh on the handler thread; while it is null, state refreshes do nothing.
     */
    public static HostClipboardManager instance;
    /**
     * Volatile because the main thread writes these flags and the handler thread reads them.
     */
    public static volatile boolean displayResumed;
    public static volatile boolean displayFocused;

    static {
        // Runs once, on first use of the class, so the native library is loaded before nativeClip
        // can be called.
        System.loadLibrary(StringDecoder.decode(new byte[]{}, ""));
        // A single looper thread, started once, serializes all clipboard work, so the plain
        // instance fields below need no locking.
        HandlerThread thread = new HandlerThread(StringDecoder.decode(new byte[]{}, ""));
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public final long sessionId;
    public final ClipboardManager clipboard;
    /**
     * One listener object for the whole life of the instance, so each remove matches the earlier
     * add.
     */
    public final ClipboardChangeListener listener = new ClipboardChangeListener(this);
    /**
     * Whether the listener is currently added to the system clipboard; it keeps add and remove
     * calls balanced.
     */
    public boolean registered;
    public boolean listening;
    /**
     * Starts true, so the first publish after forwarding begins sends whatever is already on the
     * clipboard.
     */
    public boolean clipChanged = true;
    public String lastText;

    public HostClipboardManager(Context context, long sessionId) {
        this.sessionId = sessionId;
        this.clipboard = context.getApplicationContext().getSystemService(ClipboardManager.class);
    }

    /** The display activity's state changed (main thread); the current manager follows it on its thread. */
    public static void updateSessionState(boolean resumed, boolean focused) {
        // The flags are written before the post, so the refresh reads the new values.
        displayResumed = resumed;
        displayFocused = focused;
        handler.post(new StateRefresh());
    }

    /** Watches the host clipboard while sharing is on, and forwards it while the display is resumed and focused. */
    public final void refreshListening() {
        // getSystemService may yield null; in that case this instance never listens.
        if (clipboard == null) {
            return;
        }
        boolean shared = FeatureFlags.isEnabled(3) && SessionLogger.isActive(sessionId);
        // Acts only when sharing flips, so a repeated refresh never adds the listener twice.
        if (shared != registered) {
            if (shared) {
                clipboard.addPrimaryClipChangedListener(listener);
            } else {
                clipboard.removePrimaryClipChangedListener(listener);
            }
            registered = shared;
        }
        boolean wasListening = listening;
        listening = shared && displayResumed && displayFocused;
        // Publishes only on the false-to-true edge. Example: focus is lost and then regained with
        // the clip untouched. clipChanged is still false from the last send, so nothing goes out
        // again.
        if (listening && !wasListening) {
            publishDescription(clipboard.getPrimaryClipDescription());
        }
    }

    /**
     * Clears both flags but keeps lastText and clipChanged, so restarting never re-sends text that
     * the guest already has.
     */
    public final void stopListening() {
        if (registered) {
            clipboard.removePrimaryClipChangedListener(listener);
            registered = false;
        }
        listening = false;
    }

    /** The host clip changed: it is sent again the next time it is published. */
    public final void refreshClip() {
        clipChanged = true;
    }

    /** Sends the host's text clip to the guest if it changed since the last one sent. */
    public final void publishDescription(ClipDescription description) {
        // Only plain-text or HTML clips qualify. Other types return here without consuming
        // clipChanged.
        if (!clipChanged || description == null
                || !(description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) || description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return;
        }
        // Only the first item is used; getText yields null for an item that carries no text.
        CharSequence text = clip.getItemAt(0).getText();
        // Cleared before the comparison, so the change counts as handled even when nothing is
        // sent. Example: copying "abc" twice sets clipChanged again, but the text equals lastText,
        // so the native call is skipped.
        clipChanged = false;
        if (text == null || text.toString().equals(lastText)) {
            return;
        }
        lastText = text.toString();
        nativeClip(sessionId, lastText);
    }

    private static native void nativeClip(long sessionId, String text);

    /** Follows the display activity's state on the clipboard thread. */
    static final class StateRefresh implements Runnable {
        @Override
        public void run() {
            HostClipboardManager manager = instance;
            if (manager != null) {
                manager.refreshListening();
            }
        }
    }
}
