/*
 * Clears the owner's dialog field on dismissal, with kind choosing whether owner is the capability
 * guide or the shared-files page.
 */
package unnamed;

import android.content.DialogInterface;

/** Forgets a closed dialog: kind 1 the capability guide's settings prompt, kind 2 the shared-files page's dialog. */
public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final Object owner;
    public final byte kind;

    public DismissHandler(Object owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every kind other than 1 casts owner to SharedFilesPresenter; each branch clears the
        // field only if it still holds this dialog.
        if (kind == 1) {
            CapabilityGuideController guide = (CapabilityGuideController) owner;
            if (guide.settingsDialog == dialog) {
                guide.settingsDialog = null;
            }
        } else {
            SharedFilesPresenter page = (SharedFilesPresenter) owner;
            if (page.dialog == dialog) {
                page.dialog = null;
            }
        }
    }
}
