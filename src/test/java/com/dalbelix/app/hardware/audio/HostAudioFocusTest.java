/*
 * Connects HostAudioManager to the test Application's AudioManager with handle 5, then switches
 * playback demand for stream 77 on, through a focus loss, and off again. After each main-looper
 * drain it reads focusState: a granted request gives 1, a permanent loss gives 4 with no new
 * request for the same stream, and ending demand returns to 0. Finally, a PCM backend opened for
 * output takes a 1920-byte direct buffer in full.
 */
package com.dalbelix.app.hardware.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

import com.dalbelix.app.hardware.HardwareManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;

/** Playback demand takes audio focus, a permanent loss is kept for that stream; PCM output plays. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostAudioFocusTest {

    @Test
    public void focusFollowsDemandAndLossAndPlaybackStreamWrites() {
        assertNotNull(HardwareManager.secureRandom); // loads the native core, as every session start does
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        ShadowAudioManager shadow = shadowOf(audioManager);
        HostAudioManager.application = app;
        HostAudioManager.audioManager = audioManager;
        HostAudioManager.nativeHandle = 5;

        HostAudioManager.playbackDemand(5, 77, true);
        // Focus work is posted to the main looper, so the looper is idled before the shadow's last
        // request is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAudioManager.AudioFocusRequest request = shadow.getLastAudioFocusRequest();
        assertNotNull(request);
        assertEquals(1, HostAudioManager.focusState);

        // A permanent loss (state 4) drops the request; the same stream does not ask again.
        request.audioFocusRequest.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(4, HostAudioManager.focusState);
        assertNull(HostAudioManager.focusRequest);
        HostAudioManager.playbackDemand(5, 77, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, HostAudioManager.focusState);
        // The shadow's last request is still the first one, so the second demand sent nothing to
        // AudioManager.
        assertEquals(request, shadow.getLastAudioFocusRequest());

        HostAudioManager.playbackDemand(5, 77, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, HostAudioManager.focusState);

        HostPcmBackend output = HostPcmBackend.open(false, 0);
        assertNotNull(output);
        ByteBuffer pcm = ByteBuffer.allocateDirect(1920);
        // transfer returns the number of bytes it took, here all 1920.
        assertEquals(1920, output.transfer(pcm, 1920));
        output.close();
        HostAudioManager.release();
    }
}
