/*
 * Handles dialog clicks for a ServiceStarter, with the behavior chosen by mode. Mode 0 runs the
 * ready callback. Any other mode opens a system screen for this package and falls back to the
 * callback when that screen cannot be started.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dalbelix.app.x86_64.R;

public final class SettingsClickListener implements DialogInterface.OnClickListener {
    public final byte mode;
    public final ServiceStarter dialogState;
    
     public SettingsClickListener(ServiceStarter dialogState, byte mode) { 
         this.mode = mode; 
         this.dialogState = dialogState; 
     }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        byte mode = this.mode;
        ServiceStarter dialogState = this.dialogState;
        switch (mode) {
            case 0:
                ((Runnable) dialogState.readyCallback).run();
                return;
            default: {
                // host is cast to HostActivity and used as a Context, so it must be of that type
                // or the click throws ClassCastException.
                Context activity = (HostActivity) dialogState.host;
                try {
                    // The data URI carries this package's name as its scheme-specific part, with
                    // no fragment.
                    activity.startActivity(new Intent(StringDecoder.decode(new byte[]{}, ""))
                            .setData(Uri.fromParts(StringDecoder.decode(new byte[]{}, ""), activity.getPackageName(), null)));
                } catch (RuntimeException e) {
                    Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
                    ((Runnable) dialogState.readyCallback).run();
                    Toast.makeText(activity, R.string.open_system_settings_failed, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
