package unnamed;

import android.os.BaseBundle;

public final class ToggleController {
    public final HostActivity store;
    public final Runnable onChange;
    public final ActivityLauncher subscription;
    public boolean enabled;

    // Decoded at class load; the results are not kept.
    static {
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
    }

    public ToggleController(HostActivity store, Runnable onChange) {
        this.store = store;
        this.onChange = onChange;
        BaseBundle bundle = ((StateRegistry) store.config.registry)
                .loadBundle(StringDecoder.decode(new byte[]{}, ""));
        if (bundle != null)
            this.enabled = bundle.getBoolean(StringDecoder.decode(new byte[]{}, ""));
        ((StateRegistry) store.config.registry)
                .addListener(StringDecoder.decode(new byte[]{}, ""), new PreferenceChangeListener(this, (byte) 0));
        ContractFactory contract = new ContractFactory((byte) 4);
        subscription = store.subscribe(new FileCopyTask(this, store, onChange), contract);
    }

}
