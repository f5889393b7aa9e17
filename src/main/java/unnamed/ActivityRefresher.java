/*
 * Sends a request about one guest through GuestControl, but only while the activity's
 * eventSequence still equals the captured requestId, and then posts an ActivityUpdate with
 * guestId, the boolean result and requestId to the activity's main handler, even when the request
 * is skipped or fails.
 */
package unnamed;

import android.util.Log;

import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.apps.GuestControl;

import java.util.Locale;

import org.json.JSONObject;

public final class ActivityRefresher implements Runnable {
    public final DisplayActivity activity;
    public final long guestId;
    public final long requestId;

    public ActivityRefresher(DisplayActivity activity, long requestId, long guestId) {
        super();
        this.activity = activity;
        this.requestId = requestId;
        this.guestId = guestId;
    }

    @Override
    public void run() {
        DisplayActivity activity = this.activity;
        long requestId = this.requestId;
        long guestId = this.guestId;
        boolean success = false;
        try {
            // A stale requestId skips the request entirely, so success stays false.
            if (activity.eventSequence == requestId) {
                // The guest id is formatted with Locale.ROOT so its digits are not localized;
                // optBoolean yields false when the reply lacks the entry.
                success = GuestControl.request(new JSONObject()
                        .put(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""))
                        .put(StringDecoder.decode(new byte[]{}, ""), String.format(Locale.ROOT, StringDecoder.decode(new byte[]{}, ""), guestId)), -1, 2000).optBoolean(StringDecoder.decode(new byte[]{}, ""));
            }
        } catch (Exception exception) {
            Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), exception);
        }

        // Posting sits outside the try, so the UI hears about failures too.
        activity.mainHandler.post(new ActivityUpdate(activity, guestId, success, requestId));
    }
}
