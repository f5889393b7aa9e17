/*
 * Forwards audio recording configuration changes to HostAudioManager and, if that throws a
 * RuntimeException, silences the client, logs the error and recomputes capture permission.
 */
package unnamed;

import com.dalbelix.app.hardware.audio.HostAudioManager;

public final class RecordingConfigCallback extends android.media.AudioManager.AudioRecordingCallback {
    @Override
    public final void onRecordingConfigChanged(java.util.List configs) {
        try {
            HostAudioManager.onRecordingConfigurationsChanged(configs);
        } catch (RuntimeException runtimeException) {
            // The silenced flag is set before the error is logged and before capture permission is
            // recomputed.
            HostAudioManager.clientSilenced = true;
            SessionLogger.recordError(HostAudioManager.nativeHandle, StringDecoder.decode(new byte[]{}, ""), runtimeException);
            HostAudioManager.updateCaptureAllowed();
        }
    }
}
