package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.util.Log;
import android.widget.Toast;

import com.dalbelix.app.x86_64.R;

/**
 * Handles runtime permission requests for a {@link HostActivity}.
 *
 * Each instance wraps the launcher used to request permissions from the
 * containing activity, tracks whether a request has been made (restored from
 * the activity's saved state and stored in shared preferences), and invokes
 * the supplied denial callback if the request fails.
 */
public final class PermissionRequester
{
    static {
        StringDecoder.decode( new byte[] {}, "" );
    }

    public final androidx.activity.result.ActivityResultLauncher request;
    public final HostActivity host;
    public final Runnable onDenied;
    public boolean requested;

    public PermissionRequester(
        final HostActivity activity,
        final Runnable denied )
    {
        host = activity;
        onDenied = denied;
        final StateRegistry source = activity.stateRegistry;
        final BaseBundle previous = source.consumeRestoredState(
                StringDecoder.decode( new byte[] {}, "" ) );
        requested = previous != null &&
            previous.getBoolean( StringDecoder.decode(
                new byte[] {}, "" ) );
        source.registerStateProvider(
                StringDecoder.decode( new byte[] {}, "" ),
                new SavedStateWriter( this, ( byte ) 3 ) );
        request = host.registerLauncher( new ZipExportTask( this,
            denied, ( byte ) 2 ), new ContractFactory( ( byte ) 3 ) );
    }

    /**
     * Requests the permissions from the user, if a request has
     * not been made yet.
     *
     * The request is persisted to shared preferences before being issued.
     * If issuing the request fails with a runtime error during
     * {@link androidx.activity.result.ActivityResultLauncher#launch}, the pending flag
     * and the stored flag are cleared, a warning is logged, the denial callback is invoked and
     * a toast is shown.
     */
    public final void
    requestPermission()
    {
        if ( requested ) {
            return;
        }
        requested = true;
        final Context context = host;
        context.getSharedPreferences(
            StringDecoder.decode( new byte[] {}, "" ), Context.MODE_PRIVATE ).edit().putBoolean(
                StringDecoder.decode( new byte[] {}, "" ), true ).apply();
        try {
            request.launch( new String[] {
                StringDecoder.decode( new byte[] {}, "" ),
                StringDecoder.decode( new byte[] {}, "" )
                } );
        } catch ( RuntimeException failure ) {
            requested = false;
            context.getSharedPreferences(
                StringDecoder.decode( new byte[] {}, "" ), Context.MODE_PRIVATE ).edit().putBoolean(
                    StringDecoder.decode( new byte[] {}, "" ), false ).apply();
            Log.w(
                StringDecoder.decode( new byte[] {}, "" ),
                StringDecoder.decode( new byte[] {}, "" ), failure );
            onDenied.run();
            Toast.makeText( context,
                R.string.capability_permission_request_failed,
                    Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Returns whether a permission request has already been issued,
     * as stored in shared preferences.
     */
    public final boolean
    wasRequested()
    {
        final SharedPreferences prefs = host.getSharedPreferences(
            StringDecoder.decode( new byte[] {}, "" ), Context.MODE_PRIVATE );
        return prefs.getBoolean( StringDecoder.decode( new byte[] {
            }, "" ), false );
    }
}
