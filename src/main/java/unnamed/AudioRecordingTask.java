/*
 * Updates the host audio manager's shared static state when a recording session starts or stops,
 * then rechecks whether capture is allowed. Starting records the session id, clears the silenced
 * flag and rereads the active recording configurations. Stopping clears that state only for the
 * current session.
 */
package unnamed;

import android.media.AudioManager;
import android.util.Log;

import com.dalbelix.app.hardware.audio.HostAudioManager;

public final class AudioRecordingTask implements Runnable {
    public final int sessionId;
    public final boolean enabled;

    public AudioRecordingTask(int sessionId, boolean enabled) {
        this.enabled = enabled;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        // While the native handle is zero, the task returns before changing anything, and the
        // capture check is not rerun.
        if (HostAudioManager.nativeHandle == 0L) {
            return;
        }
        if (enabled) {
            HostAudioManager.sessionId = sessionId;
            HostAudioManager.clientSilenced = false;
            AudioManager audioManager = HostAudioManager.audioManager;
            if (audioManager != null) {
                try {
                    // The silenced flag was just reset, so it is recomputed from the recordings
                    // active now.
                    HostAudioManager.onRecordingConfigurationsChanged(audioManager.getActiveRecordingConfigurations());
                } catch (RuntimeException e) {
                    Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
                }
            }
        } else {
            // A stop for an older session is ignored: stopping session 3 while session 5 is
            // current leaves 5 in place.
            if (HostAudioManager.sessionId == sessionId) {
                HostAudioManager.sessionId = 0;
                HostAudioManager.clientSilenced = false;
            }
        }
        HostAudioManager.updateCaptureAllowed();
    }
}
