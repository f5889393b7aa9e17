/*
 * A Runnable that re-runs the static capture-allowed evaluation. It does the same for any kind
 * value it stores.
 */
package unnamed;

import com.dalbelix.app.hardware.audio.HostAudioManager;

/** Deferred re-evaluation of whether audio capture is allowed (kind 1), run on the audio main handler. */
public final class CaptureAllowedUpdateTask implements Runnable {
    public final byte kind;

    public CaptureAllowedUpdateTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        HostAudioManager.updateCaptureAllowed();
    }
}
