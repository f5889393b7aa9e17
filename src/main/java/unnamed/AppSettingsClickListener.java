/*
 * Dialog click handler: it clears the controller's capability index, then has the controller start
 * an intent whose data URI pairs a decoded scheme with the activity's package name, passing along
 * the constructor's request code.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class AppSettingsClickListener implements DialogInterface.OnClickListener {

	public final CapabilityGuideController controller;
	public final int requestCode;

	public AppSettingsClickListener(CapabilityGuideController capabilityGuideController, int requestCode) {
		controller = capabilityGuideController;
		this.requestCode = requestCode;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		CapabilityGuideController controller = this.controller;
		// The index is set to -1 before the intent is started, not after.
		controller.capabilityIndex = -1;

		int code = requestCode;
		controller.startCapabilityIntent(

					new Intent(StringDecoder.decode(new byte[] {}, ""))
						.setData(
							Uri.fromParts(StringDecoder.decode(new byte[] {}, ""),
								controller.activity.getPackageName(), null
							)
						),
					code
				)
		;
	}
}
