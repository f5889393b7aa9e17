/*
 * Copies the checkbox's state into the guide's doNotShowAgain flag on every change.
 */
package unnamed;

import android.widget.CompoundButton;

/** The capability guide's "do not show again" box. */
public final class DoNotShowListener implements CompoundButton.OnCheckedChangeListener {
    public final CapabilityGuideController guide;
    public final byte kind;

    public DoNotShowListener(CapabilityGuideController guide, byte kind) {
        this.guide = guide;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Only the field is set; nothing is written to storage here.
        guide.doNotShowAgain = checked;
    }
}
