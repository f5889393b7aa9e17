/*
 * Routes a click to one of two actions in the main activity, chosen by the mode byte fixed at
 * construction. Mode 0 saves the path on the activity and starts its diagnostics document
 * launcher; any other mode starts a background guest launch for the path.
 */
package unnamed;

import android.view.View;

import com.dalbelix.app.MainActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final byte mode;
    public final MainActivity activity;
    public final String path;
    public ActivityClickListener(MainActivity activity, String path, byte mode) {
        this.mode = mode;
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void onClick(View view) {
        byte mode = this.mode;
        String str = this.path;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                mainActivity.pendingTarget = str;
                mainActivity.diagnosticsDocumentLauncher.launch(StringDecoder.decode(new byte[]{}, ""));
                break;
            default:
                // When this returns true, the click does nothing more, so the guest launch is not
                // started on that tap.
                if (mainActivity.dismissUpdateIfShowing()) {
                    return;
                }
                // Two separate task instances are passed, each built from the same activity and
                // path.
                mainActivity.runInBackground(new GuestLaunchTask(mainActivity, str), new GuestLaunchTask(mainActivity, str));
                break;
        }
    }
}
