/*
 * Dispatches on mode to one of four updates that apply data gathered elsewhere to a shared object.
 * Mode 0 lists boot process names in a DisplayActivity's loading overlay. Mode 1 parses a
 * sensor-configuration snapshot into HostSensorManager. Mode 2 shows a toast for a launch, and any
 * other value publishes an update-check result through AppForegroundTracker. Target and payload
 * are cast per mode, so a caller must pair them with the matching mode, or run throws
 * ClassCastException.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.hardware.sensors.HostSensorManager;
import com.dalbelix.app.x86_64.R;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Runs one of several UI or state updates, chosen by {@code mode}.
 */
public final class UiUpdateTask implements Runnable {
    public final Object target;
    /**
     * Meaning varies by mode: launch timestamp for modes 0 and 2, snapshot base time for mode 1,
     * and check start time for mode 3.
     */
    public final long sessionId;
    public final Object payload;
    public final byte mode;

    /**
     * Fixes mode to 3, which reaches the default update-check branch.
     */
    public UiUpdateTask(AppForegroundTracker checker, ConfigRecord config, long checkStartedAt) {
        super();
        mode = 3;
        target = checker;
        payload = config;
        sessionId = checkStartedAt;
    }

    public UiUpdateTask(Object target, long sessionId, Serializable payload, byte mode) {
        super();
        this.mode = mode;
        this.target = target;
        this.sessionId = sessionId;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (this.mode){
            case 0:
                DisplayActivity a = (DisplayActivity) target;
                ArrayList names = (ArrayList) payload;
                // Cleared before the early return, so it is reset even when the update is
                // discarded.
                a.refreshScheduled = false;
                StatusRecord launch = RuntimeManager.getInstance(a).activeLaunch;
                // The update is dropped if the activity is gone, no launch is active, the launch
                // timestamp differs from sessionId, or the overlay is hidden.
                if (a.isDestroyed() || launch == null || launch.timestamp != sessionId ||
                        a.loadingOverlay.getVisibility() != View.VISIBLE) {
                    return;
                }
                a.bootProcessNames = names;
                TextView countText = a.findViewById(R.id.loading_process_count);
                countText.setText(AppResources.getLocalizedQuantityString(R.plurals.boot_process_count, names.size()));
                TextView text = a.findViewById(R.id.loading_processes);
                int tvH = text.getHeight() - text.getPaddingTop() - text.getPaddingBottom();
                // Lines that fit, clamped to 2..10, or 4 before layout; for example, 300 px at a
                // 40 px line height gives 7, 600 px at 20 px gives 30 and is clamped to 10, and
                // max(1, ...) avoids division by zero.
                int maxLines = tvH <= 0 ? 4 : Math.max(2, Math.min(10, tvH / Math.max(1, text.getLineHeight())));
                CharSequence lines;
                StringBuilder sb = new StringBuilder();
                // Only the last maxLines names are shown; with 12 names and maxLines 4, indices 8
                // to 11 are used.
                for (int i = Math.max(0, names.size() - maxLines); i < names.size(); i++) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    int width = text.getWidth() - text.getPaddingLeft() - text.getPaddingRight();
                    CharSequence processName = (CharSequence) names.get(i);
                    // Before layout, when width is 0 or less, the name is used whole; otherwise it
                    // is cut with an ellipsis to fit one line.
                    lines = width <= 0 ? processName : TextUtils.ellipsize(processName, text.getPaint(), width, TextUtils.TruncateAt.END);
                    sb.append(lines);
                }

                // An empty list shows the waiting text instead of a blank view.
                lines = sb.length() == 0 ? a.getString(R.string.boot_process_waiting) : sb;
                text.setText(lines);
                a.loadingStageText.setText(a.currentBootStageText());
                break;
            case 1:
                HostSensorManager sensors = (HostSensorManager) target;
                byte[] data = (byte[]) payload;
                // A stopped manager or a snapshot older than the current base time is ignored.
                if (sensors.stopped || sessionId < sensors.baseTime){
                    return;
                }
                // The layout is 8 skipped bytes, 8 bytes of boot nanos, then 9 blocks of 24 bytes,
                // so fewer than 232 bytes throws BufferUnderflowException.
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) buf).position(8);
                long bootNanos = buf.getLong();
                // Skip a snapshot older than the one already applied for this base time.
                if (sessionId == sensors.baseTime && bootNanos < sensors.bootOffset) {
                    return;
                }
                sensors.baseTime = sessionId;
                sensors.bootOffset = bootNanos;
                // The mask is rebuilt from zero, so any sensor whose flag is 0 ends up disabled.
                sensors.enabledMask = 0;
                for (int i = 0; i < 9; i++) { // 9 little-endian sensor blocks: skipped int, enabled flag, period, latency
                    buf.getInt();
                    if (buf.getInt() != 0){
                        // Bit i marks sensor i; for example, flags set in blocks 0 and 3 give a
                        // mask of 9.
                        sensors.enabledMask |= 1 << i;
                    }
                    sensors.minPeriods[i] = buf.getLong();
                    sensors.maxLatencies[i] = buf.getLong();
                }
                // Polled only after every field from the snapshot is stored.
                sensors.pollSensors();
                break;
            case 2:
                RuntimeManager runtimeManager = (RuntimeManager) target;
                String message = (String) payload;
                StatusRecord activeLaunch = runtimeManager.activeLaunch;
                // The toast is shown only while the same launch is active and the app's process
                // lifecycle is at least STARTED.
                if (activeLaunch != null && activeLaunch.timestamp == sessionId && ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    Toast.makeText(runtimeManager.appContext, message, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                AppForegroundTracker self = (AppForegroundTracker) target;
                ConfigRecord record = (ConfigRecord) payload;
                long mutationAt = sessionId;
                long versionCode = self.sequence;
                UpdateState current = self.getState();
                // Each publish raises the version by one, whether or not a record arrived.
                long nextVersion = current.version + 1L;
                if(self.pendingCheck) {
                    // A check was pending: remember the version this result is published under.
                    self.pendingForce = nextVersion;
                }
                // Cleared in every case, including when the check returned no record.
                self.pendingCheck = false;
                if (record != null) {
                    long remoteVersion = record.versionCode;
                    // Next check one day later.
                    self.nextCheckAt = mutationAt + 86400000L;
                    // Logged only; for example, enabled with remote 42 and local 40 gives true,
                    // and disabled always gives false.
                    boolean changelogVisible = record.enabled && remoteVersion > versionCode;
                    Log.i(StringDecoder.decode(new byte[]{}, ""),
                            StringDecoder.decode(new byte[]{}, "") + versionCode + StringDecoder.decode(new byte[]{}, "") + remoteVersion + StringDecoder.decode(
                                    new byte[]{}, "") + changelogVisible);
                }
                // A null record keeps the previous config and passes true as the third argument; a
                // received record replaces the config and passes false.
                self.stateHolder.setValue(new UpdateState(record == null ? current.config : record, false, record == null, nextVersion));
                break;
        }
    }
}
