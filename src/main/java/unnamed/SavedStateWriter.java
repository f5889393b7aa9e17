/*
 * Called by the saved-state registry when state is saved; it builds a fresh Bundle whose contents
 * depend on kind and reads the owner's current fields at that moment. Every key comes from
 * StringDecoder.decode, so these keys must match the ones the owner reads back when it restores.
 */
package unnamed;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistry;

/**
 * Saves the state a part of the activity takes back when it is created again, under the keys it reads it from:
 * kind 0 the camera ask (ToggleController), 2 the VM start flow (CapabilityGuideController), 3 the location ask
 * (PermissionRequester), 4 the microphone ask (ServiceStarter).
 */
public final class SavedStateWriter implements SavedStateRegistry.SavedStateProvider {
    public final Object owner;
    public final byte kind;

    public SavedStateWriter(Object owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public Bundle saveState() {
        Bundle state = new Bundle();
        // kind selects both the owner's type and the values written; the owner is cast without a
        // check, so the kind given at construction must match the owner's class.
        switch (kind) {
            case 0:
                state.putBoolean(StringDecoder.decode(new byte[]{}, ""), ((ToggleController) owner).enabled);
                break;
            case 2: {
                // The whole start-flow state is written: the three names, the phase, the granted
                // and required masks, the acknowledged kind, the request code, the capability
                // index and four flags, so the flow can resume where it stopped.
                CapabilityGuideController guide = (CapabilityGuideController) owner;
                state.putString(StringDecoder.decode(new byte[]{}, ""), guide.selectedVmName);
                state.putString(StringDecoder.decode(new byte[]{}, ""), guide.selectedTarget);
                state.putString(StringDecoder.decode(new byte[]{}, ""), guide.pendingVmName);
                state.putInt(StringDecoder.decode(new byte[]{}, ""), guide.phase);
                state.putInt(StringDecoder.decode(new byte[]{}, ""), guide.grantedMask);
                state.putInt(StringDecoder.decode(new byte[]{}, ""), guide.requiredMask);
                state.putBoolean(StringDecoder.decode(new byte[]{}, ""), guide.doNotShowAgain);
                state.putInt(StringDecoder.decode(new byte[]{}, ""), guide.acknowledgedKind);
                state.putInt(StringDecoder.decode(new byte[]{}, ""), guide.requestCode);
                state.putInt(StringDecoder.decode(new byte[]{}, ""), guide.capabilityIndex);
                state.putBoolean(StringDecoder.decode(new byte[]{}, ""), guide.skipPrompt);
                state.putBoolean(StringDecoder.decode(new byte[]{}, ""), guide.launchPending);
                state.putBoolean(StringDecoder.decode(new byte[]{}, ""), guide.awaitingFocus);
                break;
            }
            case 3:
                state.putBoolean(StringDecoder.decode(new byte[]{}, ""), ((PermissionRequester) owner).requested);
                break;
            // Every kind other than 0, 2 and 3 lands here, kind 4 among them, so such an owner
            // must be a ServiceStarter.
            default:
                state.putBoolean(StringDecoder.decode(new byte[]{}, ""), ((ServiceStarter) owner).wasEnabled);
                break;
        }
        return state;
    }
}
