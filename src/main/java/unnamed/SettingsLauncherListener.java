/*
 * Dialog click listener whose action is chosen by kind. Kind 0 runs the host's onChange. Any other
 * kind starts an activity for an intent whose data is a URI built from this app's package name. If
 * that start throws, it logs the error, runs onChange and shows a short toast.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dalbelix.app.x86_64.R;

public final class SettingsLauncherListener implements DialogInterface.OnClickListener {
    public final byte kind;
    public final ToggleController host;

    public SettingsLauncherListener(ToggleController host, byte kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                host.onChange.run();
                break;
            }
            default: {
                // The host's store field serves as the Context for both the launch and the toast.
                Context c = host.store;
                try {
                    c.startActivity(new Intent(StringDecoder.decode(new byte[]{}, ""))
                        .setData(Uri.fromParts(StringDecoder.decode(new byte[]{}, ""), c.getPackageName(), null)));
                } catch (RuntimeException e) {
                    Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
                    host.onChange.run();
                    Toast.makeText(c, R.string.open_system_settings_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
