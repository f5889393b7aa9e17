/*
 * Opens the VM list page's create dialog when one of the page's create buttons is clicked,
 * whichever of the two kinds it was made for.
 */
package unnamed;

import android.view.View;

/** The VM list's create buttons (0 in the header, 1 in the empty state). */
public final class VmListClickListener implements View.OnClickListener {
    public final VmListPage page;
    public final byte kind;

    public VmListClickListener(VmListPage page, byte kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        page.showCreateDialog();
    }
}
