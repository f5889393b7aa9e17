/*
 * Reacts to a renderer button in the VM editor becoming checked. Unless the frame-rate section is
 * restoring saved state, it recomputes that section's hints, and then it always runs the shared
 * dispatcher task.
 */
package unnamed;

import android.view.View;

import com.google.android.material.button.MaterialButtonToggleGroup;

/** The renderer toggle of the VM editor: refreshes the hints and restyles the editor's toggles. */
public final class GraphicsListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final FrameRateSection section;
    public final boolean tvMode;
    public final View rootView;
    public final TaskDispatcher dispatcher;

    public GraphicsListener(FrameRateSection section, boolean tvMode, View rootView, TaskDispatcher dispatcher) {
        this.section = section;
        this.tvMode = tvMode;
        this.rootView = rootView;
        this.dispatcher = dispatcher;
    }

    @Override
    public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // A toggle group also reports the previously checked button being unchecked, so only the
        // newly checked button triggers the work.
        if (!isChecked) {
            return;
        }
        // While saved state is being restored, the hints are left as they are, but the dispatcher
        // still runs so the toggles are restyled.
        if (!section.restoringState) {
            section.updateHints();
        }
        dispatcher.run();
    }
}
