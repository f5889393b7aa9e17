/*
 * Opens one 48 kHz 16-bit PCM stream, either mono capture through AudioRecord or stereo playback
 * through AudioTrack, and starts it immediately. open returns null on any failure after releasing
 * whatever it built. transfer moves bytes without blocking, and position reports a frame position
 * with a time in a reused four-slot array. The capture session id is reported to HostAudioManager
 * when recording starts and when the backend closes, so recording-configuration updates can be
 * matched to it.
 */
package com.dalbelix.app.hardware.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

import unnamed.StringDecoder;

/**
 * Owns one Android audio stream, either capture or playback, and moves PCM
 * through ByteBuffers plus primitive frame/timing values.
 */
public final class HostPcmBackend {
    /**
     * Reused by every position call.
     */
    public final AudioTimestamp timestamp = new AudioTimestamp();
    /**
     * Slots: [0] frame position, [1] nanosecond time, [2] 1 for a real timestamp and 0 for an
     * estimate, [3] playback underrun count. The same array is overwritten and returned on each
     * call.
     */
    public final long[] positionBuffer = new long[4];
    public long lastHeadPosition;
    /**
     * Adds 2^32 for each observed wrap of the 32-bit playback head.
     */
    public long headWrapOffset;
    public AudioTrack track;
    public AudioRecord recorder;

    public static HostPcmBackend open(boolean input, int source) {
        HostPcmBackend backend = new HostPcmBackend();
        // The input flag picks capture; the source code only matters for capture.
        int mask = input ?
                AudioFormat.CHANNEL_IN_MONO :
                AudioFormat.CHANNEL_OUT_STEREO;
        try {
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(48000)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(mask)
                    .build();
            if (!input) {
                int min = AudioTrack.getMinBufferSize(
                        48000, mask,
                        AudioFormat.ENCODING_PCM_16BIT);
                // 192000 bytes is one second of stereo 16-bit audio (4 bytes per frame × 48000
                // frames), so larger minimum sizes are refused.
                if (min <= 0
                        || min > 192_000) {
                    return null;
                }
                backend.track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(format)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setBufferSizeInBytes(Math.max(
                                min, 7680))
                        .setPerformanceMode(
                                AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                        .build();
                if (backend.track.getState()
                        != AudioTrack.STATE_INITIALIZED) {
                    // Throwing here lets the catch path close the half-built track.
                    throw new IllegalStateException(
                            StringDecoder.decode(new byte[]{}, ""));
                }
                backend.track.play();
            } else {
                int min = AudioRecord.getMinBufferSize(
                        48000, mask,
                        AudioFormat.ENCODING_PCM_16BIT);
                // 96000 bytes is one second of mono 16-bit audio (2 bytes per frame × 48000
                // frames).
                if (min <= 0
                        || min > 96_000) {
                    return null;
                }
                // Source 1 maps to camcorder, 2 to voice recognition, 3 to voice communication,
                // and any other value to the plain microphone.
                int androidSource = source == 1
                        ? MediaRecorder.AudioSource.CAMCORDER
                        : source == 2
                                ? MediaRecorder.AudioSource.VOICE_RECOGNITION
                                : source == 3
                                        ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                                        : MediaRecorder.AudioSource.MIC;
                backend.recorder = new AudioRecord.Builder()
                        .setAudioSource(androidSource)
                        .setAudioFormat(format)
                        .setBufferSizeInBytes(Math.max(
                                min, 5760))
                        .build();
                if (backend.recorder.getState()
                        != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException(
                            StringDecoder.decode(new byte[]{}, ""));
                }
                backend.recorder.startRecording();
                if (backend.recorder.getRecordingState()
                        != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException(
                            StringDecoder.decode(new byte[]{}, ""));
                }
                // The session is reported only after recording is confirmed running.
                HostAudioManager.recordingSession(
                        backend.recorder.getAudioSessionId(), true);
            }
            return backend;
        } catch (SecurityException error) {
            Log.w(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, "") + input,
                    error);
        } catch (RuntimeException error) {
            Log.w(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, "") + input,
                    error);
        }
        // Reached only after a logged exception; close releases any recorder or track that was
        // built.
        backend.close();
        return null;
    }

    public void close() {
        if (recorder != null) {
            // The session is reported inactive before stopping, and a failed stop is ignored so
            // that release still runs.
            HostAudioManager.recordingSession(
                    recorder.getAudioSessionId(), false);
            try {
                recorder.stop();
            } catch (RuntimeException ignored) {
            }
            recorder.release();
            // The fields are nulled so that a second close does nothing.
            recorder = null;
        }
        if (track != null) {
            try {
                track.pause();
                track.flush();
            } catch (RuntimeException ignored) {
            }
            track.release();
            track = null;
        }
    }

    /**
     * Tries the capture timestamp, then the playback timestamp, then the raw playback head, and
     * returns null when none is available or a call throws.
     */
    public long[] position() {
        long[] out = positionBuffer;
        try {
            out[2] = 1;
            out[3] = track != null
                    ? Math.max(0, track.getUnderrunCount())
                    : 0;
            if (recorder != null
                    && recorder.getTimestamp(
                    timestamp,
                    AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS) {
                out[0] = timestamp.framePosition;
                out[1] = timestamp.nanoTime;
                return out;
            }
            if (track != null
                    && track.getTimestamp(timestamp)) {
                out[0] = timestamp.framePosition;
                out[1] = timestamp.nanoTime;
                return out;
            }
            if (track != null) {
                long head = Integer.toUnsignedLong(
                        track.getPlaybackHeadPosition());
                // The 32-bit head position wrapped around.
                if (head < lastHeadPosition) {
                    // For example, a head of 200 after 4294967000 adds 4294967296, giving position
                    // 4294967496.
                    headWrapOffset += 0x1_0000_0000L;
                }
                lastHeadPosition = head;
                out[0] = headWrapOffset + head;
                // Without a timestamp, the current time is paired with the head position and slot
                // 2 marks the value as an estimate.
                out[1] = System.nanoTime();
                out[2] = 0;
                return out;
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    public int transfer(
            ByteBuffer buffer,
            int length) {
        try {
            // The buffer position is reset to 0 and the limit is set to length; a length above
            // capacity throws, and the caller gets the error code.
            buffer.clear();
            buffer.limit(length);
            // Returns the number of bytes moved, which may be fewer than length or zero because
            // calls do not block, or a negative error code; with no stream open, the
            // invalid-operation code is returned.
            return recorder != null
                    ? recorder.read(
                    buffer, length, AudioRecord.READ_NON_BLOCKING)
                    : track != null
                            ? track.write(buffer, length,
                            AudioTrack.WRITE_NON_BLOCKING)
                            : AudioRecord.ERROR_INVALID_OPERATION;
        } catch (RuntimeException error) {
            Log.w(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""),
                    error);
            return AudioRecord.ERROR_INVALID_OPERATION;
        }
    }
}
