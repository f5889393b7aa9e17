/*
 * Handles the buttons of a permission dialog and chooses what to do by its action byte. Action 0
 * runs the requester's denial callback. Any other value tries to open a system settings screen for
 * this app's package, using a decoded intent action and URI scheme. If starting that activity
 * throws, it logs a warning, runs the denial callback and shows a short toast.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.dalbelix.app.x86_64.R;

public final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    public final byte action;
    public final PermissionRequester owner;

    public OpenSettingsClickListener(PermissionRequester owner, byte action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void onClick(@NonNull DialogInterface dialog, int which) {
        byte action = this.action;
        PermissionRequester owner = this.owner;
        switch (action) {
            case 0:
                owner.onDenied.run();
                return;
            default:
                {
                    Context host = owner.host;
                    // RuntimeException also covers ActivityNotFoundException, which is thrown when
                    // no activity handles the intent.
                    try {
                        // Uri.fromParts joins the decoded scheme with this app's package name and
                        // no fragment.
                        host.startActivity(new Intent(StringDecoder.decode(new byte[]{}, ""))
                                .setData(Uri.fromParts(StringDecoder.decode(new byte[]{}, ""),
                                        host.getPackageName(), null)));
                    } catch (RuntimeException e) {
                        Log.w(StringDecoder.decode(new byte[]{}, ""),
                                StringDecoder.decode(new byte[]{}, ""), e);
                        owner.onDenied.run();
                        Toast.makeText(host, R.string.open_system_settings_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
        }
    }


}
