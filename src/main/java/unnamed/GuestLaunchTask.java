/*
 * Checks the guest with AppInstaller, then sends a two-entry JSON request through
 * GuestControl.request and returns its reply. run does the work and accept handles the result:
 * accept ignores the reply it receives and opens DisplayActivity for the same guest id.
 */
package unnamed;

import android.content.Intent;

import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.apps.GuestControl;

import org.json.JSONException;
import org.json.JSONObject;

public final class GuestLaunchTask implements ProgressCallback, TaskResultCallback {
    public final MainActivity activity;
    public final String guestId;

    public GuestLaunchTask(MainActivity activity, String guestId) {
        this.activity = activity;
        this.guestId = guestId;
    }

    @Override
    public Object run() throws JSONException, ControlException {
        // If this check throws, run stops here and the request below is never sent.
        AppInstaller.checkGuestRunning(this.activity, this.guestId);
        return GuestControl.request(new JSONObject()
                .put(StringDecoder.decode(new byte[]{}, ""),
                        StringDecoder.decode(new byte[]{}, ""))
                .put(StringDecoder.decode(new byte[]{}, ""),
                        StringDecoder.decode(new byte[]{}, "")), -1, 10000);
    }

    @Override
    public void accept(Object o) {
        Intent intent = new Intent(this.activity, DisplayActivity.class);
        String key = StringDecoder.decode(new byte[]{}, "");
        // The guest id travels under a decoded extra key, so DisplayActivity must read the same
        // key.
        intent = intent.putExtra(key, this.guestId);
        final MainActivity mainActivity = this.activity;
        // When dismissUpdateIfShowing returns true, this call does not start DisplayActivity.
        if (!mainActivity.dismissUpdateIfShowing()) {
            mainActivity.startActivity(intent);
        }
    }
}
