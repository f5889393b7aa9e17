/*
 * Reacts to primary clipboard changes by refreshing the HostClipboardManager's clip and, only
 * while it is listening, publishing the new clip description.
 */
package unnamed;

import android.content.ClipboardManager;
import android.util.Log;

import com.dalbelix.app.hardware.clipboard.HostClipboardManager;

public final class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
    public final HostClipboardManager manager;

    public ClipboardChangeListener(HostClipboardManager manager) {
        this.manager = manager;
    }

    @Override // android.content.ClipboardManager.OnPrimaryClipChangedListener
    public final void onPrimaryClipChanged() {
        HostClipboardManager manager = this.manager;
        try {
            manager.refreshClip();
            if (manager.listening) {
                manager.publishDescription(manager.clipboard.getPrimaryClipDescription());
            }
        } catch (RuntimeException e) {
            Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
        }
    }
}
