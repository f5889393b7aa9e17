/*
 * Wraps an Android MediaCodec encoder that takes I420 frames and hands encoded bytes to native
 * code through nativeHandle. describe() lists the camera sizes that have a matching encoder, and
 * create() configures and starts the first encoder that works. After that, queue() copies frames
 * into codec input images and pump() drains output to nativeOutput, sending codec-config data
 * before frames. The input and output buffer indices stay in fields across calls, so a buffer that
 * was dequeued but not consumed gets reused. The expected order is create, queue and pump
 * repeatedly, then end, more pump calls, and finally close.
 */
package com.dalbelix.app.hardware.codec;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dalbelix.app.hardware.camera.HostCameraManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;

import unnamed.CodecRegistry;
import unnamed.StringDecoder;
import unnamed.PropertyExtractor;
import unnamed.ErrorReporter;

public final class HostVideoEncoder implements AutoCloseable {
    /**
     * Volatile so that a result cached by describe() on one thread is seen whole by other threads.
     */
    public static volatile int[] cachedDescription = null;

    public final long nativeHandle;
    public final int width;
    public final int height;
    /**
     * Holds four ints for each of the three planes: row stride, pixel stride, start offset of the
     * crop, and buffer limit.
     */
    public final int[] planeLayout = new int[12];
    public MediaCodec codec;
    /**
     * Holds codec-config bytes taken from a format change until pump() gets them to native code.
     */
    public ByteBuffer codecConfig;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public int inputBufferIndex = -1;
    public int outputBufferIndex = -1;
    public boolean configSent;
    public boolean endOfStream;
    /**
     * Timestamp in microseconds of the last queued frame, which end() reuses for the end-of-stream
     * buffer.
     */
    public long lastPresentationTimeUs;

    static {
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
    }

    public HostVideoEncoder(long nativeHandle, int width, int height) {
        this.nativeHandle = nativeHandle;
        this.width = width;
        this.height = height;
    }

    private static native boolean nativeCopyInput(ByteBuffer destination, int width, int height,
            ByteBuffer y, ByteBuffer u, ByteBuffer v, int[] layout);
    private static native int nativeOutput(long nativeHandle, ByteBuffer data, int offset, int length,
            long ptsNanos, int flags);

    /**
     * Returns a copy of the cache, so callers can't change it. A result with zero entries is never
     * cached and is rebuilt on the next call.
     */
    public static int[] describe() {
        int[] cached = cachedDescription;
        if (cached != null) return cached.clone();
        // At most two cameras and 32 formats per camera are read. Each format supplies width,
        // height and the frame value at offset 3, and offset 2 is skipped.
        int[] camera = HostCameraManager.describe();
        LinkedHashMap<String, int[]> candidates = new LinkedHashMap<>();
        // Each camera takes 268 ints: format count at 12, formats of 4 ints each from 14.
        for (int c = 0, count = Math.min(camera[0], 2); c < count; c++) {
            int base = c * 268;
            for (int f = 0, formats = Math.min(camera[base + 12], 32); f < formats; f++) {
                int i = base + 14 + f * 4;
                int width = camera[i];
                int height = camera[i + 1];
                int frame = camera[i + 3];
                // Formats below 2x2, with no frame value, or with no encoder for that size and
                // rate are dropped.
                if (width < 2 || height < 2 || frame < 1 || findEncoders(width, height, frame).isEmpty()) continue;
                String key = width + StringDecoder.decode(new byte[]{}, "") + height;
                int[] old = candidates.get(key);
                // Duplicate sizes keep the highest frame value. For example, 1280x720 at 30 and
                // then at 60 leaves {1280, 720, 1, 60}, in first-seen order.
                if (old == null || old[3] < frame) candidates.put(key, new int[]{width, height, 1, frame});
            }
        }
        // Count at index 0, entries of 4 ints each from index 2.
        int[] result = new int[2 + 32 * 4];
        // Copies at most 32 entries into the result array of 130 ints.
        int n = 0;
        for (int[] value : candidates.values()) {
            if (n == 32) break;
            System.arraycopy(value, 0, result, 2 + n * 4, 4);
            n++;
        }
        result[0] = n;
        if (n > 0) cachedDescription = result.clone();
        return result;
    }

    public static HostVideoEncoder create(long nativeHandle, int[] params) {
        // Eight values are required, but only indices 0 to 6 are read: width, height, frame rate,
        // a bitrate that is clamped to the encoder's range, then three more format values.
        if (params == null || params.length != 8) return null;
        HostVideoEncoder encoder = new HostVideoEncoder(nativeHandle, params[0], params[1]);
        // Candidates are tried in the order sorted by findEncoders. The same wrapper is reused,
        // because close() resets the codec and both buffer indices after each failure.
        for (MediaCodecInfo info : findEncoders(params[0], params[1], params[2])) {
            try {
                encoder.codec = MediaCodec.createByCodecName(info.getName());
                MediaFormat format = MediaFormat.createVideoFormat(StringDecoder.decode(new byte[]{}, ""), params[0], params[1]);
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(StringDecoder.decode(new byte[]{}, ""));
                format.setInteger(StringDecoder.decode(new byte[]{}, ""), MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                // Starts from constrained baseline and switches to baseline when the encoder lists
                // it. The profile is only written on API 30 and up.
                int profile = MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline;
                for (MediaCodecInfo.CodecProfileLevel level : caps.profileLevels) {
                    if (level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline) profile = level.profile;
                }
                if (Build.VERSION.SDK_INT >= 30) format.setInteger(StringDecoder.decode(new byte[]{}, ""), profile);
                format.setInteger(StringDecoder.decode(new byte[]{}, ""), MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                format.setInteger(StringDecoder.decode(new byte[]{}, ""), caps.getVideoCapabilities().getBitrateRange().clamp(params[3]));
                format.setInteger(StringDecoder.decode(new byte[]{}, ""), params[2]);
                format.setInteger(StringDecoder.decode(new byte[]{}, ""), params[4]);
                if (Build.VERSION.SDK_INT >= 29) format.setInteger(StringDecoder.decode(new byte[]{}, ""), 0);
                format.setInteger(StringDecoder.decode(new byte[]{}, ""), params[5]);
                format.setInteger(StringDecoder.decode(new byte[]{}, ""), params[6]);
                format.setInteger(StringDecoder.decode(new byte[]{}, ""), 3);
                format.setInteger(StringDecoder.decode(new byte[]{}, ""), 0);
                encoder.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.codec.start();
                // Waits up to 100 ms for an input buffer and checks that it exposes a three-plane
                // image. The index stays held, so the first queue() call fills this same buffer.
                encoder.inputBufferIndex = encoder.codec.dequeueInputBuffer(100000L);
                if (encoder.inputBufferIndex < 0) throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""));
                try (Image image = encoder.codec.getInputImage(encoder.inputBufferIndex)) {
                    if (image == null || image.getPlanes().length != 3) throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""));
                }
                Log.i(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "") + info.getName()
                        + StringDecoder.decode(new byte[]{}, "") + params[0]
                        + StringDecoder.decode(new byte[]{}, "") + params[1]);
                return encoder;
            } catch (IOException | RuntimeException first) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "") + info.getName(), first);
                // Releases the failed codec before the next candidate is tried. null is returned
                // only when every candidate has failed.
                encoder.close();
            }
        }
        return null;
    }

    public static ArrayList<MediaCodecInfo> findEncoders(int width, int height, int frameRate) {
        ArrayList<MediaCodecInfo> encoders = new ArrayList<>();
        for (MediaCodecInfo info : CodecRegistry.codecInfos) {
            // Aliases are skipped on API 29 and up so that one codec is not listed twice.
            if (!info.isEncoder() || (Build.VERSION.SDK_INT >= 29 && info.isAlias())) continue;
            try {
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(StringDecoder.decode(new byte[]{}, ""));
                boolean yuv420Flexible = false;
                for (int color : caps.colorFormats) {
                    if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) yuv420Flexible = true;
                }
                boolean profile = false;
                for (MediaCodecInfo.CodecProfileLevel level : caps.profileLevels) {
                    if (level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                            || level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline) {
                        profile = true;
                    }
                }
                if (yuv420Flexible && profile && caps.getEncoderCapabilities().isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                        && caps.getVideoCapabilities().areSizeAndRateSupported(width, height, frameRate)) {
                    encoders.add(info);
                }
            } catch (IllegalArgumentException ignored) {}
        }
        encoders.sort(Comparator.comparing(new PropertyExtractor((byte) 3)).thenComparing(new PropertyExtractor((byte) 4)));
        return encoders;
    }

    /**
     * Handles at most eight output events per call, so one call does a bounded amount of work. A
     * nonzero native result is returned as is, and the pending buffer or config is kept so the
     * next call retries it.
     */
    public int pump() {
        if (codec == null) return -22;
        try {
            for (int i = 0; i < 8; i++) {
                if (codecConfig != null) {
                    // Config bytes go out with timestamp 0 and flag 2. They are cleared only after
                    // native code accepts them.
                    int r = nativeOutput(nativeHandle, codecConfig, 0, codecConfig.remaining(), 0, 2);
                    if (r != 0) return r;
                    codecConfig = null;
                    configSent = true;
                }
                if (outputBufferIndex < 0) outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Builds codecConfig from the new format. The next loop pass sends it before
                    // any frame.
                    handleOutputFormat(codec.getOutputFormat());
                    outputBufferIndex = -1;
                    continue;
                }
                // Any other negative status is dropped and dequeueing starts again.
                if (outputBufferIndex < 0) {
                    outputBufferIndex = -1;
                    continue;
                }
                ByteBuffer out = codec.getOutputBuffer(outputBufferIndex);
                if (out == null) return -5;
                // In-band config buffers are skipped once config from a format change has already
                // been sent.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 || !configSent) {
                    // Maps codec flags to bits: key frame 1, config 2, end of stream 4. For
                    // example, a key frame that also ends the stream gives 5.
                    int flags = ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? 1 : 0)
                            | ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ? 2 : 0)
                            | ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ? 4 : 0);
                    // Microseconds are turned into nanoseconds, so 33,333 µs becomes 33,333,000
                    // ns.
                    int r = nativeOutput(nativeHandle, out, bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs * 1000L, flags);
                    if (r != 0) return r;
                }
                codec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = -1;
            }
            return 0;
        } catch (RuntimeException e) {
            Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
            return -5;
        }
    }

    public int queue(ByteBuffer i420, long captureNanos) {
        // Once end() has run, no more frames are accepted.
        if (codec == null || endOfStream || i420 == null || captureNanos < 0) return -22;
        try {
            if (inputBufferIndex < 0) inputBufferIndex = codec.dequeueInputBuffer(0);
            // Returns -11 when no input buffer is free right now, and the caller can retry later.
            if (inputBufferIndex < 0) return -11;
            ByteBuffer in = codec.getInputBuffer(inputBufferIndex);
            if (in == null) return -5;
            int capacity = in.capacity();
            try (Image image = codec.getInputImage(inputBufferIndex)) {
                if (image == null) return -5;
                Rect crop = image.getCropRect();
                Image.Plane[] planes = image.getPlanes();
                // The crop must match the encoder size and start on even coordinates, because the
                // chroma planes are half resolution.
                if (planes.length != 3 || crop.width() != width || crop.height() != height
                        || (crop.left & 1) != 0 || (crop.top & 1) != 0) {
                    return -22;
                }
                for (int p = 0; p < 3; p++) {
                    ByteBuffer buffer = planes[p].getBuffer();
                    int divisor = p == 0 ? 1 : 2;
                    planeLayout[p * 4] = planes[p].getRowStride();
                    planeLayout[p * 4 + 1] = planes[p].getPixelStride();
                    // Chroma offsets halve the crop origin. For example, top 16 with a 640-byte
                    // chroma row stride adds 8 × 640 = 5120 bytes.
                    planeLayout[p * 4 + 2] = buffer.position()
                            + (crop.top / divisor) * planes[p].getRowStride()
                            + (crop.left / divisor) * planes[p].getPixelStride();
                    planeLayout[p * 4 + 3] = buffer.limit();
                }
                if (!nativeCopyInput(i420, width, height, planes[0].getBuffer(), planes[1].getBuffer(),
                        planes[2].getBuffer(), planeLayout)) return -22;
            }
            lastPresentationTimeUs = captureNanos / 1000L;
            // Queues the buffer's full capacity as the frame size, with the capture time turned
            // from nanoseconds into microseconds (1,500,000 ns gives 1500 µs).
            codec.queueInputBuffer(inputBufferIndex, 0, capacity, lastPresentationTimeUs, 0);
            // The index is cleared only after a successful queue. On earlier rejections the held
            // buffer stays for the next call.
            inputBufferIndex = -1;
            return 0;
        } catch (RuntimeException e) {
            Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
            return -5;
        }
    }

    /**
     * Passes a one-entry Bundle to setParameters. It is refused after end() or close().
     */
    public int requestSyncFrame() {
        if (codec == null || endOfStream) return -22;
        try {
            Bundle params = new Bundle();
            params.putInt(StringDecoder.decode(new byte[]{}, ""), 0);
            codec.setParameters(params);
            return 0;
        } catch (RuntimeException e) { Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e); return -5; }
    }

    /**
     * A second call returns 0 without queueing again. If no input buffer is free it returns -11,
     * and the call can be repeated.
     */
    public int end() {
        if (codec == null) return -22;
        if (endOfStream) return 0;
        try {
            if (inputBufferIndex < 0) inputBufferIndex = codec.dequeueInputBuffer(0);
            if (inputBufferIndex < 0) return -11;
            // Queues an empty input buffer with the end-of-stream flag and the last frame's
            // timestamp.
            codec.queueInputBuffer(inputBufferIndex, 0, 0, lastPresentationTimeUs,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputBufferIndex = -1;
            endOfStream = true;
            return 0;
        } catch (RuntimeException e) { Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e); return -5; }
    }

    /**
     * Joins the two format buffers into one direct buffer, so 20 and 8 bytes give 28. duplicate()
     * leaves the format's own buffer positions untouched.
     */
    public final void handleOutputFormat(MediaFormat format) {
        ByteBuffer csd0 = format.getByteBuffer(StringDecoder.decode(new byte[]{}, ""));
        ByteBuffer csd1 = format.getByteBuffer(StringDecoder.decode(new byte[]{}, ""));
        int bytes = (csd0 != null ? csd0.remaining() : 0) + (csd1 != null ? csd1.remaining() : 0);
        // An empty or oversized total is reported, and any earlier codecConfig is kept unchanged.
        if (bytes == 0 || bytes > 65536) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        codecConfig = ByteBuffer.allocateDirect(bytes);
        if (csd0 != null) codecConfig.put(csd0.duplicate());
        if (csd1 != null) codecConfig.put(csd1.duplicate());
        // Flips the buffer so pump() reads it from the start through remaining().
        codecConfig.flip();
    }

    @Override
    public void close() {
        MediaCodec old = codec;
        // Clears the field first, so every other method returns -22 from now on. Repeated calls do
        // nothing further.
        codec = null;
        outputBufferIndex = -1;
        inputBufferIndex = -1;
        if (old != null) {
            // A failed stop is ignored so that release still runs.
            try { old.stop(); } catch (RuntimeException ignored) {}
            try { old.release(); } catch (RuntimeException e) { Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e); }
        }
        codecConfig = null;
    }
}
