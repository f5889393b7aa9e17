/*
 * Turns Android audio focus callbacks into HostAudioManager.setFocusState calls. Each listener
 * keeps the handle and generation it was created with and compares both with HostAudioManager's
 * current fields on every callback, so only a listener of the current request can change the
 * state.
 */
package unnamed;

import android.media.AudioManager;

import com.dalbelix.app.hardware.audio.HostAudioManager;

/**
 * Focus listener of one focus request. Changes for an older session handle or an older request
 * (focus generation) are ignored; gain reports state 1, a permanent loss 4, a transient loss 3.
 */
public final class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
    public final long requestId;
    public final long focusGeneration;

    public AudioFocusChangeListener(long requestId, long focusGeneration) {
        this.requestId = requestId;
        this.focusGeneration = focusGeneration;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (HostAudioManager.nativeHandle != requestId
                || HostAudioManager.focusGeneration != focusGeneration) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                HostAudioManager.setFocusState(1);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                HostAudioManager.setFocusState(4);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Ducking is treated like a transient loss, so no separate ducked state is reported.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                HostAudioManager.setFocusState(3);
                break;
            // Other values, such as AUDIOFOCUS_GAIN_TRANSIENT, leave the state unchanged.
            default:
                break;
        }
    }
}
