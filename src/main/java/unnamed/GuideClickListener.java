/*
 * Any kind other than 0 acts as continue.
 */
package unnamed;

import android.view.View;

/** The capability guide's buttons: kind 0 cancel ends the start flow; kind 1 continue keeps the choices and starts. */
public final class GuideClickListener implements View.OnClickListener {
    public final CapabilityGuideController guide;
    public final byte kind;

    public GuideClickListener(CapabilityGuideController guide, byte kind) {
        this.guide = guide;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            guide.reset();
            return;
        }
        // The selection is finished only when saving the capabilities reports success; otherwise
        // the guide stays open at its current state.
        if (guide.saveVmCapabilities()) {
            guide.finishSelection();
        }
    }
}
