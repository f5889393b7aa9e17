/*
 * Runs one Camera2 capture job for a HostCameraManager. open() creates a YUV preview ImageReader
 * and an optional JPEG ImageReader and asks the system to open the camera. createSession() and
 * startPreview() then build the session and a repeating preview request. applyParams() validates
 * and stores requestParams, and applyRequestSettings() turns them into request keys for both
 * preview and still builders. capture() may send an autofocus or precapture trigger before the
 * still request, which it keeps in pendingStillBuilder until submitPendingStill() sends it.
 * canCapture() requires this controller to be the manager's current session, and close() tears
 * everything down once.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Range;
import android.view.Surface;

import com.dalbelix.app.hardware.camera.HostCameraManager;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

public final class CaptureController {

    public final HostCameraManager manager;
    public final long requestId;
    public final CameraParams cameraParams;
    /**
     * Copied in the constructor. The shown code reads these indices: 1 and 2 give the preview
     * size, 3 caps the frame rate, 4 and 5 give the still size (a still reader exists only when 4
     * is positive), and a nonzero 6 selects record template and video autofocus.
     */
    public final int[] configParams;
    /**
     * Completed by fail() with its error code or by close(); since a CompletableFuture keeps only
     * its first completion, the later close() value is ignored after fail().
     */
    public final CompletableFuture resultFuture;

    /**
     * Completed here only by close() when no camera open was ever started.
     */
    public final CompletableFuture closeFuture = new CompletableFuture();

    public final int[] planeLayout = new int[12];

    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader previewReader;
    public ImageReader stillReader;
    public CaptureRequest.Builder previewBuilder;
    /**
     * Set by capture() and cleared by submitPendingStill(), so each still request is sent at most
     * once.
     */
    public CaptureRequest.Builder pendingStillBuilder;
    public boolean cameraOpened;
    public boolean repeatingActive;
    public boolean closed;
    public boolean readersClosed;

    /**
     * Empty until applyParams() stores a validated ten-element array; applyRequestSettings()
     * indexes it, so startPreview() and capture() need applyParams() to have succeeded first.
     */
    public int[] requestParams = new int[]{};

    public int afState;
    /**
     * Nonzero while a still is in flight; capture() refuses a new request until it is back to
     * zero.
     */
    public long pendingCaptureTimestamp;
    public long captureStartMillis;
    public long frameTimestamp;
    public int aeState;
    public int awbState;
    public boolean afTriggerNeeded;
    public boolean aePrecaptureNeeded;

    /**
     * Long.MIN_VALUE marks that convertTimestamp() has not yet fixed the offset for non-realtime
     * sensor clocks.
     */
    public long timestampOffsetNanos = Long.MIN_VALUE;

    /**
     * One callback instance is shared by the repeating preview request and every single capture.
     */
    public final CaptureStateCallback sessionCallback = new CaptureStateCallback(this);

    public CaptureController(HostCameraManager manager, long requestId,
                             CameraParams cameraParams, int[] configParams,
                             CompletableFuture resultFuture) {
        this.manager = manager;
        this.requestId = requestId;
        this.cameraParams = cameraParams;
        this.configParams = configParams.clone();
        this.resultFuture = resultFuture;
    }

    // Region a tenth of the given size, centred on coordinates normalized to 0..10000.
    public static MeteringRectangle meteringRectangle(Rect region, int normX, int normY) {
        int w = Math.max(1, region.width() / 10);
        int h = Math.max(1, region.height() / 10);
        // The rectangle is clamped to stay inside region; e.g. a 4000x3000 region at (5000, 5000)
        // gives w=400, h=300 and x = 2000-200 = 1800, y = 1500-150 = 1350.
        int x = Math.max(region.left,
                Math.min(region.right - w,
                         region.left + normX * region.width() / 10000 - w / 2));
        int y = Math.max(region.top,
                Math.min(region.bottom - h,
                         region.top + normY * region.height() / 10000 - h / 2));
        return new MeteringRectangle(x, y, w, h, MeteringRectangle.METERING_WEIGHT_MAX);
    }

    public final boolean canCapture() {
        // A controller replaced by a newer session, closed, or whose manager is released or not
        // allowed may no longer issue requests.
        return manager.session == this && !closed && !manager.released && manager.allowed;
    }

    public final void createSession() throws CameraAccessException {
        ArrayList<Surface> outputs = new ArrayList<>();
        outputs.add(previewReader.getSurface());
        // The JPEG surface is added only when open() created a still reader.
        if (stillReader != null) outputs.add(stillReader.getSurface());
        cameraDevice.createCaptureSession(outputs,
                new CameraSessionCallback(this), manager.handler);
    }

    public final void close() {
        // Makes close() idempotent; fail() relies on this after completing the future itself.
        if (closed) return;
        closed = true;
        manager.pendingSession = this;
        if (manager.session == this) manager.session = null;

        // Has no effect if fail() already completed the future.
        resultFuture.complete(-125);

        // Repeating and in-flight requests are stopped before the session is closed; exceptions
        // are ignored because the session or device may already be gone.
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
                captureSession.abortCaptures();
            } catch (CameraAccessException | RuntimeException ignored) {
            }
            manager.runSafely(StringDecoder.decode(new byte[]{}, ""),
                              new SessionCloseTask(captureSession, (byte) 0));
        }
        if (cameraDevice != null) {
            manager.runSafely(StringDecoder.decode(new byte[]{}, ""),
                              new DeviceCloseTask(cameraDevice, (byte) 0));
        } else if (!cameraOpened) {
            closeReaders();
            closeFuture.complete(null);
        }
        // Posted on every first close, whatever path was taken above.
        manager.handler.postDelayed(new TaskDispatcher(this, (byte) 13), 2_000);
    }

    public final void applyRequestSettings(CaptureRequest.Builder builder) {
        CameraCharacteristics characteristics = cameraParams.characteristics;
        int[] limits = cameraParams.flags;

        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

        // The lower of the configured cap and the requested rate, e.g. a cap of 30 and a request
        // of 15 gives 15.
        int desiredFps = Math.min(configParams[3], requestParams[9]);
        Range fpsRange = ContentInfoWrapper.selectFpsRange(characteristics, desiredFps);
        // Without a usable range, the method returns with only CONTROL_MODE set, skipping focus,
        // exposure, flash, zoom and metering.
        if (fpsRange == null) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, requestParams[1]);

        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        int afMode;
        // Focus selection: 2 means off, 1 means auto, anything else means continuous, with video
        // or picture chosen by configParams[6].
        if (requestParams[2] == 2) {
            afMode = CaptureRequest.CONTROL_AF_MODE_OFF;
        } else if (requestParams[2] == 1) {
            afMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
        } else {
            afMode = configParams[6] != 0
                    ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                    : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        }
        // For continuous focus only, an unsupported mode is swapped for the other continuous mode;
        // if that also fails, the next step falls back to AUTO, then OFF.
        if (!ContentInfoWrapper.hasCapability(afModes, afMode)
                && requestParams[2] == 0) {
            afMode = configParams[6] != 0
                    ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        }
        if (!ContentInfoWrapper.hasCapability(afModes, afMode)) {
            afMode = ContentInfoWrapper.hasCapability(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO)
                    ? CaptureRequest.CONTROL_AF_MODE_AUTO
                    : CaptureRequest.CONTROL_AF_MODE_OFF;
        }
        builder.set(CaptureRequest.CONTROL_AF_MODE, afMode);

        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

        int aeMode;
        // Flash setting 1 asks for auto flash and 2 for always flash; unsupported modes fall back
        // to plain AE ON.
        if (requestParams[3] == 1) aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
        else if (requestParams[3] == 2) aeMode = CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
        else aeMode = CaptureRequest.CONTROL_AE_MODE_ON;
        int[] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (!ContentInfoWrapper.hasCapability(aeModes, aeMode)) {
            aeMode = CaptureRequest.CONTROL_AE_MODE_ON;
        }
        builder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);

        // Setting 3 turns on the torch through FLASH_MODE while AE stays in plain ON mode.
        int torch = requestParams[3] == 3
                ? CaptureRequest.FLASH_MODE_TORCH
                : CaptureRequest.FLASH_MODE_OFF;
        builder.set(CaptureRequest.FLASH_MODE, torch);

        Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Without an active array size, no zoom or metering regions are set.
        if (sensor == null) return;
        // Zoom arrives in thousandths, so 2000 means 2.0x.
        float zoom = requestParams[0] / 1000f;
        Rect cropRegion = new Rect(sensor);

        Range ratioRange = Build.VERSION.SDK_INT >= 30
                ? characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) : null;
        // On API 30 and later, the ratio is clamped into the device range, and cropRegion stays
        // the full sensor, so metering rectangles are placed on the whole array.
        if (Build.VERSION.SDK_INT >= 30 && ratioRange != null) {
            float ratio = Math.max((Float) ratioRange.getLower(),
                                   Math.min(zoom, (Float) ratioRange.getUpper()));
            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, ratio);
        } else {
            // Otherwise the crop is shrunk symmetrically: a 4000-wide sensor at 2.0x gives
            // round(4000*0.5/2) = 1000 per side, leaving 2000. Zoom below 1 gives a negative
            // inset, which is clamped to 0.
            int inset = Math.round(sensor.width() * (1f - 1f / zoom) / 2f);
            int inset2 = Math.round(sensor.height() * (1f - 1f / zoom) / 2f);
            inset = Math.max(0, inset);
            inset2 = Math.max(0, inset2);
            cropRegion.inset(inset, inset2);
            builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        }

        // Focus and exposure regions are set only when the matching capability bit in flags[3] is
        // set, each centred on its own normalized point inside cropRegion.
        if ((limits[3] & 0x08) != 0) {
            builder.set(CaptureRequest.CONTROL_AF_REGIONS,
                        new MeteringRectangle[]{meteringRectangle(
                                cropRegion, requestParams[4], requestParams[5])});
        }
        if ((limits[3] & 0x10) != 0) {
            builder.set(CaptureRequest.CONTROL_AE_REGIONS,
                        new MeteringRectangle[]{meteringRectangle(
                                cropRegion, requestParams[6], requestParams[7])});
        }
    }

    public final long convertTimestamp(long sensorTimestamp) {
        Integer source = cameraParams.characteristics.get(
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
        boolean realtime = source != null
                && source == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME;
        // With a realtime source, the timestamp shares the elapsedRealtime base and is shifted by
        // the current gap to nanoTime. Otherwise the first call fixes an offset that maps that
        // frame to now, and later frames reuse it. Negative results become 0.
        long value = realtime
                ? System.nanoTime() + sensorTimestamp - SystemClock.elapsedRealtimeNanos()
                : (timestampOffsetNanos != Long.MIN_VALUE
                        ? timestampOffsetNanos
                        : (timestampOffsetNanos = System.nanoTime() - sensorTimestamp)) + sensorTimestamp;
        return Math.max(0, value);
    }

    public final void capture(long timestamp, int[] options) throws CameraAccessException {
        // A still needs a JPEG reader, a running preview, no other capture pending, exactly
        // orientation and quality, and a nonzero timestamp.
        if (stillReader == null || !repeatingActive
                || pendingCaptureTimestamp != 0 || options.length != 2 || timestamp == 0) {
            ErrorReporter.reportError(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        pendingCaptureTimestamp = timestamp;

        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(
                CameraDevice.TEMPLATE_STILL_CAPTURE);
        builder.addTarget(stillReader.getSurface());
        applyRequestSettings(builder);
        builder.set(CaptureRequest.JPEG_ORIENTATION, options[0]);
        // The quality key takes a Byte, so only the low 8 bits of options[1] are kept; values 0 to
        // 100 pass unchanged.
        builder.set(CaptureRequest.JPEG_QUALITY, (byte) options[1]);
        // The request carries the caller's timestamp as its tag.
        builder.setTag(timestamp);
        pendingStillBuilder = builder;
        captureStartMillis = SystemClock.uptimeMillis();

        // An autofocus trigger is used only outside video configuration and only when either focus
        // capability bit is set.
        boolean afTrigger = configParams[6] == 0
                && (cameraParams.flags[3] & (0x20 | 0x01)) != 0;
        afTriggerNeeded = afTrigger;
        // Precapture metering runs only for the auto-flash and always-flash settings.
        aePrecaptureNeeded = requestParams[3] == 1 || requestParams[3] == 2;

        if (afTrigger || aePrecaptureNeeded) {
            if (afTriggerNeeded) {
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                   CaptureRequest.CONTROL_AF_TRIGGER_START);
            }
            if (aePrecaptureNeeded) {
                previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                   CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            }
            // The triggers go out as one single capture on the preview builder. They are then
            // reset to IDLE so that later requests built from it do not fire them again.
            captureSession.capture(previewBuilder.build(), sessionCallback, manager.handler);
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                               CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                               CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            // Two delayed tasks keyed by this timestamp are posted: a 1.2 s one only on the
            // trigger path, and a 5 s one in every accepted capture.
            manager.handler.postDelayed(new CaptureTimeoutTask(this, timestamp, (byte) 0), 1_200);
        } else {
            // When no trigger is needed, the still is sent at once.
            submitPendingStill();
        }
        manager.handler.postDelayed(new CaptureTimeoutTask(this, timestamp, (byte) 1), 5_000);
    }

    public final void submitPendingStill() {
        if (!canCapture() || pendingStillBuilder == null) return;
        CaptureRequest.Builder builder = pendingStillBuilder;
        // Cleared before sending, so a repeated call cannot submit the same request twice.
        pendingStillBuilder = null;
        try {
            captureSession.capture(builder.build(), sessionCallback, manager.handler);
        } catch (CameraAccessException | RuntimeException e) {
            // A failed submission ends the whole job through fail(), which also closes.
            fail(-5);
        }
    }

    public final void closeReaders() {
        // The guard makes reader closing happen once, whether reached from close() or elsewhere.
        if (!readersClosed) {
            readersClosed = true;
            if (previewReader != null) {
                manager.runSafely(StringDecoder.decode(new byte[]{}, ""),
                                  new TaskDispatcher(previewReader, (byte) 14));
            }
            if (stillReader != null) {
                manager.runSafely(StringDecoder.decode(new byte[]{}, ""),
                                  new TaskDispatcher(stillReader, (byte) 14));
            }
        }
    }

    public final void startPreview() throws CameraAccessException {
        if (captureSession == null || !canCapture()) {
            ErrorReporter.reportError(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        // Record template when configParams[6] is nonzero, otherwise preview template.
        int template = configParams[6] != 0
                ? CameraDevice.TEMPLATE_RECORD
                : CameraDevice.TEMPLATE_PREVIEW;
        previewBuilder = cameraDevice.createCaptureRequest(template);
        previewBuilder.addTarget(previewReader.getSurface());
        applyRequestSettings(previewBuilder);
        captureSession.setRepeatingRequest(previewBuilder.build(),
                                           sessionCallback, manager.handler);
        // capture() checks this flag before it accepts a still.
        repeatingActive = true;
    }

    public final void fail(int errorCode) {
        // The future gets this code before close() tries its own value; then the manager is told
        // and teardown runs.
        resultFuture.complete(errorCode);
        HostCameraManager.failure(requestId, errorCode);
        close();
    }

    public final void open() throws CameraAccessException {
        if (!canCapture() || !HostCameraManager.canOpenCamera(manager.context)) {
            fail(-13);
            return;
        }
        HostCameraManager m = manager;
        Handler handler = m.handler;
        // The preview reader holds up to 4 YUV images and the still reader up to 2 JPEGs, each at
        // the configured size.
        previewReader = ImageReader.newInstance(
                configParams[1], configParams[2], ImageFormat.YUV_420_888, 4);
        previewReader.setOnImageAvailableListener(new ImageListener(this, (byte) 0), handler);
        if (configParams[4] > 0) {
            stillReader = ImageReader.newInstance(
                    configParams[4], configParams[5], ImageFormat.JPEG, 2);
            stillReader.setOnImageAvailableListener(new ImageListener(this, (byte) 1), handler);
        }
        // Set before openCamera so that close() does not finish closeFuture while a device may
        // still arrive.
        cameraOpened = true;
        m.cameraManager.openCamera(
                cameraParams.cameraId, new CameraStateCallback(this), handler);
    }

    public final void applyParams(int[] params) throws CameraAccessException {
        // Requires ten values, zoom within flags[4]..flags[5], exposure compensation within
        // flags[6]..flags[7], and a frame rate from 1 to 30.
        if (params.length != 10
                || params[0] < cameraParams.flags[4] || params[0] > cameraParams.flags[5]
                || params[1] < cameraParams.flags[6] || params[1] > cameraParams.flags[7]
                || params[9] < 1 || params[9] > 30) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        // Any flash setting other than 0 requires capability bit 0x02.
        if (params[3] != 0 && (cameraParams.flags[3] & 0x02) == 0) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        requestParams = params.clone();
        // Before preview starts, the values are only stored; startPreview() applies them later.
        if (previewBuilder == null) return;
        applyRequestSettings(previewBuilder);
        // A nonzero focus action is sent once: 2 cancels and any other value starts. It is then
        // reset to IDLE and cleared in requestParams, so reapplying the stored settings does not
        // repeat it.
        if (requestParams[8] != 0 && (cameraParams.flags[3] & 0x21) != 0) {
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                               requestParams[8] == 2
                                       ? CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
                                       : CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureSession.capture(previewBuilder.build(), sessionCallback, manager.handler);
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                               CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            requestParams[8] = 0;
        }
        // The repeating request is re-issued so the new settings take effect.
        captureSession.setRepeatingRequest(previewBuilder.build(),
                                           sessionCallback, manager.handler);
    }
}
