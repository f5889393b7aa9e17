/*
 * Holds an enabled flag that survives state restoration: the constructor reads any saved value
 * from the host's state registry, registers a SavedStateWriter to save it again, and registers an
 * activity-result launcher whose callback, FileCopyTask, receives the host and onChange.
 */
package unnamed;

import android.os.BaseBundle;

public final class ToggleController {
    public final HostActivity store;
    public final Runnable onChange;
    public final androidx.activity.result.ActivityResultLauncher subscription;
    public boolean enabled;

    // Decoded at class load; the results are not kept.
    static {
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
    }

    public ToggleController(HostActivity store, Runnable onChange) {
        this.store = store;
        this.onChange = onChange;
        BaseBundle bundle = store.stateRegistry
                .consumeRestoredState(StringDecoder.decode(new byte[]{}, ""));
        // Without restored state the flag keeps its default of false.
        if (bundle != null)
            this.enabled = bundle.getBoolean(StringDecoder.decode(new byte[]{}, ""));
        store.stateRegistry
                .registerStateProvider(StringDecoder.decode(new byte[]{}, ""), new SavedStateWriter(this, (byte) 0));
        ContractFactory contract = new ContractFactory((byte) 4);
        subscription = store.registerLauncher(new FileCopyTask(this, store, onChange), contract);
    }

}
