/*
 * Handles cancel of the capability guide's dialogs, choosing by kind. Kind 0 resets the whole
 * guide.
 */
package unnamed;

import android.content.DialogInterface;

/** Cancel of the capability guide's dialogs: kind 0 ends the start flow, kind 1 drops the "open settings" prompt. */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final CapabilityGuideController guide;
    public final byte kind;

    public CancelListener(CapabilityGuideController guide, byte kind) {
        this.guide = guide;
        this.kind = kind;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (kind == 0) {
            guide.reset();
        } else {
            // Only the pending capability index is cleared. Unlike kind 0, the rest of the guide's
            // state is left as it is.
            guide.capabilityIndex = -1;
        }
    }
}
