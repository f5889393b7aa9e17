/*
 * Multiplexes several providers over one key of the platform SavedStateRegistry. Each key gets a
 * single platform provider that bundles all its parts' states into a list under "parts", and on
 * restore those bundles are handed out by registration position. The restored list for a key is
 * read once and cached in restored, while providers counts the parts registered under that key so
 * far.
 */
package unnamed;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The saved state of an activity's parts, kept in the owner's {@link SavedStateRegistry}. Parts that keep their state
 * under the same key are kept side by side: they are saved together under the key in the order they registered, and
 * each part takes back, in the same order, what it saved (every part first takes its state, then registers).
 */
public final class StateRegistry {
    private final SavedStateRegistryOwner owner;
    private final Map<String, List<SavedStateRegistry.SavedStateProvider>> providers = new HashMap<>();
    /**
     * Restored bundles per key, fetched lazily and kept after the platform registry has handed
     * them over.
     */
    private final Map<String, List<Bundle>> restored = new HashMap<>();

    public StateRegistry(SavedStateRegistryOwner owner) {
        this.owner = owner;
    }

    /** The state the next part under this key saved last time, or null. */
    public Bundle consumeRestoredState(String key) {
        List<Bundle> parts = restored.get(key);
        if (parts == null) {
            parts = new ArrayList<>();
            // The platform registry gives out a key's state only once, so the list is cached here;
            // it stays empty when nothing was saved.
            Bundle saved = owner.getSavedStateRegistry().consumeRestoredStateForKey(key);
            if (saved != null) {
                ArrayList<Bundle> list = saved.getParcelableArrayList("parts");
                if (list != null) {
                    parts.addAll(list);
                }
            }
            restored.put(key, parts);
        }
        // The position is the number of parts already registered under the key, so each part must
        // call this before registering. Example: for parts A and B under k, A reads index 0 and
        // registers, then B reads index 1.
        int index = providers.containsKey(key) ? providers.get(key).size() : 0;
        return index < parts.size() ? parts.get(index) : null;
    }

    public void registerStateProvider(String key, SavedStateRegistry.SavedStateProvider provider) {
        List<SavedStateRegistry.SavedStateProvider> list = providers.get(key);
        if (list == null) {
            List<SavedStateRegistry.SavedStateProvider> parts = new ArrayList<>();
            providers.put(key, parts);
            list = parts;
            // Only the first part registers with the platform, which takes one provider per key.
            // The lambda captures the list, so parts added later are saved too, in registration
            // order.
            owner.getSavedStateRegistry().registerSavedStateProvider(key, () -> {
                ArrayList<Bundle> states = new ArrayList<>();
                for (SavedStateRegistry.SavedStateProvider part : parts) {
                    states.add(part.saveState());
                }
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("parts", states);
                return bundle;
            });
        }
        list.add(provider);
    }
}
