/*
 * Sets up one of two host-side bridges for a session. Mode 0 rebuilds the clipboard manager, and
 * any other mode reconfigures the location manager, whose state is held in static fields. Both
 * paths return early unless SessionLogger reports the session as active. Both then record one of
 * two decoded status values, or an error, against the session. Because
 * HostClipboardManager.instance and the HostLocationManager fields are static, a new run replaces
 * whatever an earlier session set up.
 */
package unnamed;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.dalbelix.app.hardware.clipboard.HostClipboardManager;
import com.dalbelix.app.hardware.location.HostLocationManager;

public final class HostServiceStarter implements Runnable {
    public final Context context;
    public final long sessionId;
    public final byte mode;

    public HostServiceStarter(byte mode, long sessionId, Context context) {
        super();
        this.mode = mode;
        this.sessionId = sessionId;
        this.context = context;
    }

    @Override
    public void run() {
        // Only 0 selects the clipboard; every other byte value falls through to location.
        switch (mode){
            case 0:
                runClipboard(context, sessionId);
                break;
            default:
                runLocation(context, sessionId);
                break;
        }
    }

    private static void runClipboard(Context context, long sessionId) {
        if (!SessionLogger.isActive(sessionId)) {
            return;
        }
        HostClipboardManager oldManager = HostClipboardManager.instance;
        if (oldManager != null) {
            // The previous manager stops listening, so it does not keep running alongside the new
            // one.
            oldManager.stopListening();
        }
        // Cleared before construction, so if the constructor throws, instance stays null instead
        // of pointing at the stopped manager.
        HostClipboardManager.instance = null;
        try {
            HostClipboardManager.instance = new HostClipboardManager(context, sessionId);
            HostClipboardManager.instance.refreshListening();
            // The recorded status depends only on whether the new manager obtained a clipboard.
            String clipboardStatus = HostClipboardManager.instance.clipboard == null ? StringDecoder.decode(new byte[]{}, "") : StringDecoder.decode(new byte[]{}, "");
            SessionLogger.recordValue(sessionId, StringDecoder.decode(new byte[]{}, ""), clipboardStatus);
        } catch (RuntimeException exception) {
            // Only RuntimeException is caught here, and it is logged against the session rather
            // than rethrown.
            SessionLogger.recordError(sessionId, StringDecoder.decode(new byte[]{}, ""), exception);
        }
    }

    private static void runLocation(Context context, long sessionId) {
        // The receiver object comes from a static field and is reused for each registration.
        ProviderStateReceiver stateReceiver = HostLocationManager.stateReceiver;
        if (!SessionLogger.isActive(sessionId)) {
            return;
        }
        try {
            // reset clears earlier state first, and then each static field is seeded with its
            // start values, including updateCount 1 and both flag fields -1.
            HostLocationManager.reset();
            HostLocationManager.context = context;
            HostLocationManager.locationManager = context.getSystemService(LocationManager.class);
            HostLocationManager.sessionId = sessionId;
            HostLocationManager.updateCount = 1L;
            HostLocationManager.lastRealtimeNanos = 0L;
            HostLocationManager.lastStateFlags = -1;
            HostLocationManager.lastFlags = -1;
            HostLocationManager.permittedFlags = 0;
            HostLocationManager.requestStartNanos = 0L;
            IntentFilter filter = new IntentFilter(StringDecoder.decode(new byte[]{}, ""));
            filter.addAction(StringDecoder.decode(new byte[]{}, ""));
            // This inner try keeps a registration or app-ops failure down to a warning, so demand
            // and status recording still run.
            try {
                // From API 33 a runtime receiver must state its export mode, so it is registered
                // as not exported; older releases use the two-argument form.
                if (Build.VERSION.SDK_INT >= 33) {
                    HostLocationManager.context.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    HostLocationManager.context.registerReceiver(stateReceiver, filter);
                }
                // Set only after registerReceiver returns without throwing.
                HostLocationManager.receiverRegistered = true;
                AppOpsManager appOpsManager = HostLocationManager.context.getSystemService(AppOpsManager.class);
                // getSystemService may return null, in which case app-ops watching is skipped.
                if (appOpsManager != null) {
                    String firstOp = StringDecoder.decode(new byte[]{}, "");
                    AppOpsWatcher appOpsListener = HostLocationManager.appOpsListener;
                    appOpsManager.startWatchingMode(firstOp, HostLocationManager.context.getPackageName(), appOpsListener);
                    // The flag is set after the first op is watched and before the second, so it
                    // is true even if the second call throws.
                    HostLocationManager.appOpsWatching = true;
                    String secondOp = StringDecoder.decode(new byte[]{}, "");
                    appOpsManager.startWatchingMode(secondOp, HostLocationManager.context.getPackageName(), appOpsListener);
                }
            } catch (RuntimeException runtimeException) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), runtimeException);
            }
            // Runs even when receiver or app-ops setup failed above.
            HostLocationManager.demand();
            String locationStatus = HostLocationManager.locationManager == null ? StringDecoder.decode(new byte[]{}, "") : StringDecoder.decode(new byte[]{}, "");
            // Uses the static sessionId, which was assigned the argument earlier in this block.
            SessionLogger.recordValue(HostLocationManager.sessionId, StringDecoder.decode(new byte[]{}, ""), locationStatus);
        } catch (RuntimeException runtimeException) {
            SessionLogger.recordError(sessionId, StringDecoder.decode(new byte[]{}, ""), runtimeException);
            // An outer failure undoes any partial setup by resetting the static state.
            HostLocationManager.reset();
        }
    }
}
