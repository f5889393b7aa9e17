/*
 * Reacts to checked-state changes of a toggle group in the VM editor, with type selecting the
 * behaviour. With type 0, a newly checked button shows the custom resolution fields only when it
 * is the custom option and hides them otherwise. Every type then restyles the toggle buttons, and
 * unchecked events are ignored.
 */
package unnamed;

import android.view.View;

import com.dalbelix.app.x86_64.R;

public final class ResolutionListener implements SelectionListener {
    public final byte type;
    public final VmEditorFragment owner;

    public ResolutionListener(VmEditorFragment owner, byte type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onSelectionChanged(int checkedId, boolean isChecked) {
        switch (type) {
            case 0: {
                if (isChecked) {
                    owner
                            .rootView
                            .findViewById(R.id.custom_resolution_fields)
                            .setVisibility(checkedId == R.id.resolution_custom ? View.VISIBLE : View.GONE);
                }
                if (isChecked) {
                    this.owner.styleToggleButtons();
                }
                break;
            }
            default: {
                if (isChecked) {
                    owner.styleToggleButtons();
                }
                return;
            }
        }
    }
}
