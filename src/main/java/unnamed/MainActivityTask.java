/*
 * Runnable that sends one fixed action to a main activity: kinds 0 to 2 finish with a completion
 * code, 3 and 4 navigate to decoded destinations, and every other value requests an update check.
 */
package unnamed;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.update.UpdateUi;

public final class MainActivityTask implements Runnable {

	public final byte action;
	public final MainActivity activity;

	public MainActivityTask(MainActivity mainActivity, byte action) {
		this.action = action;
		activity = mainActivity;
	}

	@Override
	public final void run() {
		byte b = action;
		MainActivity activity = this.activity;
		switch (b) {
			// Action codes and completion codes differ: action 0 passes 1 and action 1 passes 0,
			// while 2 maps to itself.
			case 0: {
				activity.handleCompletion(1);
				break;
			}
			case 1: {
				activity.handleCompletion(0);
				break;
			}
			case 2: {
				activity.handleCompletion(2);
				break;
			}
			case 3: {
				activity.navigateTo(StringDecoder.decode(new byte[] {}, ""), null);

				break;
			}
			case 4: {
				activity.navigateTo(StringDecoder.decode(new byte[] {}, ""), null);

				break;
			}
			default: {
				UpdateUi updateUi = activity.updateUi;
				// Missing UI or missing manager makes this a no-op instead of failing.
				if (updateUi != null) {
					AppForegroundTracker updateManager = updateUi.updateManager;
					if (updateManager != null) {
						updateManager.requestCheck(true);
					}
				}
				break;
			}
		}
	}
}
