/*
 * Holds activity-side wiring for starting the runtime service, or, through the second constructor,
 * a name with an empty string and an ordered map in the same Object-typed fields.
 */
package unnamed;

import android.content.Intent;
import android.os.BaseBundle;

import com.dalbelix.app.runtime.DalbelixService;

import java.util.LinkedHashMap;

public final class ServiceStarter {
    public Object registration;
    public final Object readyCallback;
    public final Object host;
    public boolean wasEnabled;

    /**
     * Reads the saved wasEnabled value before registering this instance's state provider under a
     * key, and stores the launcher registration whose result is handled by a task that holds the
     * ready callback.
     */
    public ServiceStarter(HostActivity activity, Runnable readyCallback) {
        this.host = activity;
        this.readyCallback = readyCallback;
        StateRegistry config = activity.stateRegistry;
        BaseBundle bundle = config.consumeRestoredState(StringDecoder.decode(new byte[]{}, ""));
        // With no restored bundle, wasEnabled keeps its default of false.
        if (bundle != null) {
            this.wasEnabled = bundle.getBoolean(StringDecoder.decode(new byte[]{}, ""));
        }
        config.registerStateProvider(StringDecoder.decode(new byte[]{}, ""), new SavedStateWriter(this, (byte) 4));
        ContractFactory factory = new ContractFactory((byte) 4);
        this.registration = activity.registerLauncher(new ZipExportTask(this, readyCallback, (byte) 5), factory);
    }

    /**
     * Starts the service only when the runtime process is reported alive; otherwise nothing
     * happens. The first constructor must have been used, since host is cast to HostActivity.
     */
    public void startService() {
        HostActivity activity = (HostActivity) this.host;
        if (RuntimeManager.getInstance(activity).isProcessAlive()) {
            DalbelixService.start(activity, new Intent(activity, DalbelixService.class).setAction(StringDecoder.decode(new byte[]{}, "")));
        }
    }

    /**
     * host holds the name here, and the LinkedHashMap keeps insertion order for whatever is stored
     * in it.
     */
    public ServiceStarter(String name) {
        this.registration = "";
        this.readyCallback = new LinkedHashMap<>();
        this.host = name;
    }
}
