/*
 * Lets one receiver class serve three owners: the kind byte picks both the owner's type and the
 * call made on each broadcast.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbelix.app.hardware.ProxyConfigWriter;
import com.dalbelix.app.hardware.camera.HostCameraManager;

/**
 * Broadcasts about device state that its owner follows: kind 1 the host camera manager re-reads whether the camera
 * may be used, kind 2 the proxy config is written again, kind 3 the capability guide shows the new state.
 */
public final class StateReceiver extends BroadcastReceiver {
    public final Object owner;
    public final byte kind;

    public StateReceiver(Object owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The owner is cast according to kind, so a mismatched owner throws ClassCastException.
        // Any kind other than 1 or 2 is handled as the capability guide.
        switch (kind) {
            case 1:
                ((HostCameraManager) owner).updateAllowed();
                break;
            case 2:
                ((ProxyConfigWriter) owner).scheduleUpdate();
                break;
            default:
                ((CapabilityGuideController) owner).checkFocusReturn();
                break;
        }
    }
}
