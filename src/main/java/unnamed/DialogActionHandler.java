/*
 * Handles dialog button clicks, with the kind byte choosing both the action and the type that
 * target is cast to. Kind 0 is a diagnostics page, which starts its VM unless the runtime is busy.
 * Kind 1 is a display activity, which stops its guest service. Kind 2 is a settings panel, which
 * opens a URL. Any other kind is an editor fragment, which navigates away. If target does not
 * match kind, a ClassCastException is thrown.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

public final class DialogActionHandler implements DialogInterface.OnClickListener {
	public final byte kind;
	public final Object target;

	public DialogActionHandler(Object target, byte kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The button index in which is ignored, so every button of the dialog triggers the same
		// action.
		switch (kind) {
			case 0 -> {
				DiagnosticsPage page = (DiagnosticsPage) target;
				// When the runtime is busy, the user gets a toast and no start request is made.
				boolean busy = RuntimeManager.getInstance(page.activity).busy;
				MainActivity activity = page.activity;
				if (busy) {
					activity.showToast(activity.getString(R.string.vm_busy_try_again));
				} else {
					activity.startVm(page.vmName, StringDecoder.decode(new byte[]{}, ""), null);
				}
			}
			case 1 -> {
				DisplayActivity activity2 = (DisplayActivity) target;
				activity2.stopGuestService();
			}
			case 2 -> {
				MainActivity activity3 = ((SettingsPanel) target).activity;
				try {
					activity3.startActivity(new Intent(StringDecoder.decode(new byte[]{}, ""), Uri.parse(activity3.getString(R.string.github_url))));
				} catch (ActivityNotFoundException | SecurityException e) {
					Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
					activity3.showToast(activity3.getString(R.string.update_browser_unavailable));
				}
			}
			// This branch covers every kind other than 0, 1 and 2, so the target for any such kind
			// must be a VmEditorFragment.
			default -> {
				VmEditorFragment fragment = (VmEditorFragment) target;
				fragment.activity.navigateTo(StringDecoder.decode(new byte[]{}, ""), null);
			}
		}
	}
}
