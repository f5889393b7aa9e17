/*
 * Applies one audio-focus gain or release to the static state in HostAudioManager, but only when
 * the carried request id equals the nonzero HostAudioManager.nativeHandle, so a stale request
 * changes nothing. A release records the token, clears active, abandons focus and reports state 0.
 * A gain re-reports the current state when the same token is already active, reports 1 when an
 * active request already holds state 1, and reports 4 when the token matches savedFocusToken.
 * Otherwise it abandons earlier focus and asks AudioManager for new focus.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.util.Log;

import com.dalbelix.app.hardware.audio.HostAudioManager;

public final class AudioFocusRunnable implements Runnable {
    /**
     * Compared with HostAudioManager.nativeHandle; any mismatch makes run a no-op.
     */
    public final long requestId;
    public final boolean gain;
    /**
     * Every path inside the matching branch leaves HostAudioManager.focusToken equal to this
     * value.
     */
    public final long token;

    @Override
    public final void run() {
        long currentRequestId = HostAudioManager.nativeHandle;
        // A zero handle is treated as no current request, so the runnable returns without touching
        // any state.
        if (currentRequestId != 0L) {
            // Only the latest request may change the focus state.
            if (currentRequestId == requestId) {
                if (!gain) {
                    HostAudioManager.focusToken = token;
                    HostAudioManager.active = false;
                    HostAudioManager.abandonAudioFocus();
                    HostAudioManager.setFocusState(0);
                    return;
                }
                boolean active = HostAudioManager.active;
                if (active && HostAudioManager.focusToken == token) {
                    HostAudioManager.setFocusState(HostAudioManager.focusState);
                    return;
                }
                if (active && HostAudioManager.focusRequest != null && HostAudioManager.focusState == 1) {
                    HostAudioManager.focusToken = token;
                    HostAudioManager.setFocusState(1);
                    return;
                }
                HostAudioManager.active = true;
                HostAudioManager.focusToken = token;
                if (HostAudioManager.savedFocusToken == token) {
                    HostAudioManager.setFocusState(4);
                    return;
                }
                HostAudioManager.abandonAudioFocus();
                // The incremented generation and the request id are both handed to the new
                // listener, so each listener carries the generation that was current when it was
                // built.
                long focusGeneration = HostAudioManager.focusGeneration += 1L;
                AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
                AudioFocusRequest focusRequest = HostAudioManager.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(new AudioFocusChangeListener(requestId, focusGeneration), HostAudioManager.mainHandler)
                    .build();
                try {
                    int focusRes = HostAudioManager.audioManager.requestAudioFocus(focusRequest);
                    // Maps the AudioManager result: GRANTED gives 1, DELAYED gives 2 and any other
                    // result gives 5; an exception from the request also gives 5.
                    HostAudioManager.setFocusState(focusRes != AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                        ? focusRes == AudioManager.AUDIOFOCUS_REQUEST_DELAYED ? 2 : 5
                        : 1);
                } catch (RuntimeException amFocusException) {
                    Log.w(StringDecoder.decode(new byte[]{}, ""),
                        StringDecoder.decode(new byte[]{}, ""), amFocusException);
                    HostAudioManager.setFocusState(5);
                }
            }
        }
    }

    public AudioFocusRunnable(long requestId, long token, boolean gain) {
        this.requestId = requestId;
        this.gain = gain;
        this.token = token;
    }
}
