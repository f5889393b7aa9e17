/*
 * Runs the owner's stored callback when the dialog is cancelled; kind selects the type that owner
 * is cast to.
 */
package unnamed;

import android.content.DialogInterface;

/** A permission's "open settings" dialog was cancelled: 0 camera, 1 location, 2 microphone run their callback. */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final Object owner;
    public final byte kind;

    public DialogCancelListener(Object owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The owner must be the type that kind expects, or the cast throws ClassCastException;
        // every kind other than 0 and 1 takes the ServiceStarter path.
        switch (kind) {
            case 0:
                ((ToggleController) owner).onChange.run();
                break;
            case 1:
                ((PermissionRequester) owner).onDenied.run();
                break;
            default:
                ((Runnable) ((ServiceStarter) owner).readyCallback).run();
                break;
        }
    }
}
