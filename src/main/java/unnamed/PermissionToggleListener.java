/*
 * Reacts to a capability switch on one of two screens, chosen by mode. Mode 0 treats target as a
 * PermissionTogglesPanel and any other value as a CapabilityGuideController, and index is the
 * capability kind. Each change takes a fresh CapabilityChecker snapshot and records the new switch
 * state. If the kind can't be used yet, the code reverts the state, opens system settings or
 * requests the permission, then refreshes the views.
 */
package unnamed;

import android.content.Intent;
import android.util.Log;
import android.widget.CompoundButton;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

public final class PermissionToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final byte mode;
	public final Object target;
	public final int index;

	public PermissionToggleListener(Object target, int index, byte mode) {
		this.mode = mode;
		this.target = target;
		this.index = index;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		byte mode = this.mode;
		int index = this.index;
		Object target = this.target;

		switch (mode) {
			case 0: {
				PermissionTogglesPanel panel = (PermissionTogglesPanel) target;
				// Changes made while the panel is refreshing its own switches are ignored, so
				// refresh doesn't set off this handler again.
				if (!panel.refreshing) {
					MainActivity activity = panel.activity;
					CapabilityChecker capabilities = CapabilityChecker.fromContext(activity);
					DeviceProfile state = panel.state;
					state.setEnabledBit(index, isChecked);
					// An enabled but inactive kind has its bit cleared again, so the switch drops
					// back off after refresh. Only kinds 0 to 2 that are available start a prompt,
					// and only when no other kind is focused.
					if (isChecked && !capabilities.isActive(index)) {
						state.enabledMask &= ~(1 << index);
						if (index < 3 && capabilities.isAvailable(index) && panel.focusedIndex == -1) {
							panel.focusedIndex = index;
							if (index == 2 && !capabilities.locationEnabled) {
								// dirty marks that location settings were opened; if starting that
								// screen fails, focus and dirty are both reset and a toast is
								// shown.
								panel.dirty = true;
								try {
									activity.startActivity(new Intent(StringDecoder.decode(new byte[0], "")));
								} catch (RuntimeException e) {
									panel.focusedIndex = -1;
									panel.dirty = false;
									Log.w(
											StringDecoder.decode(new byte[0], ""),
											StringDecoder.decode(new byte[0], ""), e);
									activity.showToast(activity
											.getString(R.string.open_system_settings_failed));
								}
							} else {
								activity.requestPermission(index);
							}
						}
						panel.refresh();
					} else {
						// Turning a kind off, or turning on one that is already active, ends the
						// pending prompt if it was for this kind.
						if (panel.focusedIndex == index) {
							panel.focusedIndex = -1;
							panel.dirty = false;
						}
						panel.refresh();
					}
				}
				return;
			}
			default: {
				CapabilityGuideController guide = (CapabilityGuideController) target;
				if (!guide.updatingSwitches) {
					// While an acknowledgement or request is pending, the change is not applied
					// and the views are only redrawn.
					if (guide.acknowledgedKind >= 0 || guide.requestCode >= 0) {
						guide.refreshGuideViews();
						return;
					}
					if (index < 5) {
						int mask = guide.requiredMask;
						int bit = 1 << index;
						// The requiredMask bit is the inverse of the switch: checking clears it
						// and unchecking sets it, while kinds 5 and 6 leave it alone.
						guide.requiredMask = isChecked ? (mask & ~bit) : (mask | bit);
					}
					guide.setFlagBit(index, isChecked);
					CapabilityChecker capabilities = CapabilityChecker.fromContext(guide.activity);
					// The checks run in order: an unavailable kind has its flag reverted; with the
					// location service off the flag is reverted and settings open; a missing grant
					// records an acknowledgement and keeps the flag.
					if (isChecked && !capabilities.isAvailable(index)) {
						guide.setFlagBit(index, false);
					} else if (isChecked && index == 2 && !capabilities.locationEnabled) {
						guide.setFlagBit(index, false);
						guide.awaitingFocus = true;
						guide.startCapabilityIntent(
								new Intent(StringDecoder.decode(new byte[0], "")), index);
					} else if (isChecked && !capabilities.isPermitted(index)) {
						guide.recordAcknowledgement(index);
					}
					guide.refreshGuideViews();
				}
				return;
			}
		}
	}
}
