/*
 * Binds five capability switches and their status labels to the bitmask DeviceProfile.enabledMask,
 * where bit i belongs to index i of both id arrays. The constructor seeds the mask from what the
 * CapabilityChecker reports, minus the user's disabled bits. refresh then redraws every switch and
 * label from the mask, the capability state and RuntimeManager's busy flag.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

public final class PermissionTogglesPanel {
    /**
     * Must stay in the same order and length as statusIds, because position i is both the switch
     * index and the mask bit.
     */
    public static final int[] switchIds = {
        R.id.microphone_access, R.id.camera_access, R.id.location_access,
        R.id.clipboard_access, R.id.sensor_access
    };
    public static final int[] statusIds = {
        R.id.microphone_access_status, R.id.camera_access_status, R.id.location_access_status,
        R.id.clipboard_access_status, R.id.sensor_access_status
    };

    public final MainActivity activity;
    public final DeviceProfile state;
    public final MaterialSwitch[] switches = new MaterialSwitch[switchIds.length];
    public final android.widget.TextView[] statusViews = new android.widget.TextView[statusIds.length];
    /**
     * -1 means no switch has focus; otherwise only the switch at this index stays enabled.
     */
    public int focusedIndex = -1;
    /**
     * True while refresh calls setChecked, which fires the listeners attached in the constructor.
     */
    public boolean refreshing;
    public boolean dirty;

    public PermissionTogglesPanel(MainActivity activity, View content, DeviceProfile state) {
        this.activity = activity;
        this.state = state;

        // Only the five capability bits are kept.
        state.enabledMask = CapabilityChecker.fromContext(activity).effectiveMask() & ~state.disabledMask & 0x1f;

        for (int i = 0; i < switches.length; i++) {
            switches[i] = content.findViewById(switchIds[i]);
            statusViews[i] = content.findViewById(statusIds[i]);
            switches[i].setOnCheckedChangeListener(new PermissionToggleListener(this, i, (byte) 0));
        }

        refresh();
    }

    public final void refresh() {
        CapabilityChecker cap = CapabilityChecker.fromContext(activity);
        // Bits whose capability has since been lost are cleared; refresh never sets a bit back on.
        state.enabledMask &= cap.effectiveMask();
        boolean busy = RuntimeManager.getInstance(activity).busy;
        refreshing = true;
        try {
            for (int i = 0; i < switches.length; i++) {
                boolean on = (state.enabledMask & (1 << i)) != 0;
                switches[i].setChecked(on);
                switches[i].setEnabled(!busy && cap.isAvailable(i) && (focusedIndex < 0 || focusedIndex == i));
                // Only indices 3 and 4 have a dedicated "visible" message, shown when the switch
                // is on and active; all other cases use describeStatus.
                boolean visible = i >= 3 && on && cap.isActive(i);
                statusViews[i].setText(visible
                    ? activity.getString(i == 3 ? R.string.clipboard_visible : R.string.sensors_visible)
                    : cap.describeStatus(activity, i, on));
                statusViews[i].setTextColor(activity.getColor((on && cap.isActive(i))
                    ? R.color.dalbelix_on_surface_variant
                    : R.color.dalbelix_error));
            }
        } finally {
            // Cleared in finally so that an exception thrown by a view cannot leave the flag stuck
            // on.
            refreshing = false;
        }
    }
}
