/*
 * Gathers, for one camera, the values the guest needs: preview and still sizes, lens facing,
 * display rotation, capability bits, zoom and exposure ranges, and per-size frame-rate limits. The
 * constructor does all the work in order. It fills the ten summary values in flags, copies them
 * into packedParams, writes both size counts, then packs each size list into its fixed slot area.
 * packSizes and fpsLimits read the characteristics and the stream map kept in fields.
 * isValidRequest later checks a requested session against the packed preview frame rates and the
 * stored size lists. Every field is set by the end of construction and never rebuilt.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import java.util.ArrayList;

/**
 * What one camera offers the guest: its YUV preview sizes (primary) and JPEG still sizes (secondary),
 * and the {@code int[268]} record that {@code HostCameraManager.describe()} hands to native:
 * <ul>
 * <li>[0] index in the camera list, [1] lens facing, [2] frame rotation in degrees for the display,</li>
 * <li>[3] capability bits: 0x01 AF auto, 0x02 flash, 0x08 AF regions, 0x10 AE regions, 0x20 AF continuous picture,</li>
 * <li>[4..5] zoom ratio range x1000, [6..7] exposure compensation range, [8..9] its step as a fraction,</li>
 * <li>[10] YUV size count, [11] JPEG size count, then 32 YUV and 32 JPEG entries of (width, height, min fps, max fps).</li>
 * </ul>
 */
public final class CameraParams {
    public final String cameraId;
    public final CameraCharacteristics characteristics;
    /**
     * The first ten slots of the packed record, in the same order. They are kept separate and
     * copied in as a block.
     */
    public final int[] flags = new int[10];
    public final ArrayList primarySizes;
    public final ArrayList secondarySizes;
    /**
     * Layout: 12 header slots, then 32 four-slot preview entries from 12, then 32 four-slot still
     * entries from 140. That gives 12 + 32*4 = 140 and 140 + 32*4 = 268, the array length.
     */
    public final int[] packedParams = new int[268];
    public final int rotation;

    public CameraParams(String cameraId, CameraCharacteristics characteristics, int index, int displayRotationDeg) {
        this.cameraId = cameraId;
        this.characteristics = characteristics;
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        primarySizes = ContentInfoWrapper.selectOutputSizes(map, ImageFormat.YUV_420_888, Long.MAX_VALUE);
        secondarySizes = ContentInfoWrapper.selectOutputSizes(map, ImageFormat.JPEG, Long.MAX_VALUE);

        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        int sensorDeg = orientation == null ? 0 : orientation;
        boolean front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        // Front lenses add the display rotation and back lenses subtract it; the +360 keeps the
        // result non-negative before %. Example: front, sensor 270, display 90 gives (270+90)%360
        // = 0. Back, sensor 90, display 270 gives (90-270+360)%360 = 180. A missing facing is
        // treated as back.
        rotation = front ? (sensorDeg + displayRotationDeg) % 360 : (sensorDeg - displayRotationDeg + 360) % 360;
        flags[0] = index;
        // -1 marks an unknown facing; otherwise the platform's LENS_FACING constant is passed
        // through.
        flags[1] = facing == null ? -1 : facing;
        flags[2] = rotation;

        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        Integer afRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        Integer aeRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        int caps = 0;
        // Bits are ORed independently. Example: AF auto, flash and continuous-picture AF give
        // 0x01|0x02|0x20 = 0x23. Bit 0x04 is never set here.
        if (ContentInfoWrapper.hasCapability(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO)) caps |= 0x01;
        if (flash != null && flash) caps |= 0x02;
        if (afRegions != null && afRegions > 0) caps |= 0x08;
        if (aeRegions != null && aeRegions > 0) caps |= 0x10;
        if (ContentInfoWrapper.hasCapability(afModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) caps |= 0x20;
        flags[3] = caps;

        // Defaults to 1000..1000, meaning 1.0x to 1.0x, when the camera reports no zoom.
        flags[4] = 1000;
        flags[5] = 1000;
        Range zoomRange = Build.VERSION.SDK_INT >= 30
                ? characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) : null;
        if (zoomRange != null) {
            // Ratios are stored in thousandths, rounded. Example: a range of 0.6..10.0 gives
            // 600..10000.
            flags[4] = Math.round((Float) zoomRange.getLower() * 1000f);
            flags[5] = Math.round((Float) zoomRange.getUpper() * 1000f);
        } else {
            Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // On the older path only the upper bound comes from the maximum digital zoom, e.g. 8.0
            // gives 8000. The lower bound stays 1000, and values below 1 are ignored.
            if (maxZoom != null && maxZoom >= 1f) flags[5] = Math.round(maxZoom * 1000f);
        }
        Range exposure = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (exposure != null) {
            // With no compensation range, slots 6 and 7 stay 0.
            flags[6] = (Integer) exposure.getLower();
            flags[7] = (Integer) exposure.getUpper();
        }
        Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // Stored as numerator and denominator so the guest gets the exact step. A missing step
        // becomes 0/1, that is no step.
        flags[8] = step == null ? 0 : step.getNumerator();
        flags[9] = step == null ? 1 : step.getDenominator();

        System.arraycopy(flags, 0, packedParams, 0, flags.length);
        packedParams[10] = primarySizes.size();
        packedParams[11] = secondarySizes.size();
        // Preview sizes go from slot 12 and still sizes from slot 140. The offsets must match the
        // layout above and isValidRequest's 12 + i*4 + 3 lookup.
        packSizes(map, ImageFormat.YUV_420_888, primarySizes, 12);
        packSizes(map, ImageFormat.JPEG, secondarySizes, 140);
    }

    private void packSizes(StreamConfigurationMap map, int format, ArrayList sizes, int offset) {
        for (int i = 0; i < sizes.size(); i++) {
            Size size = (Size) sizes.get(i);
            int[] fps = fpsLimits(map, format, size);
            // Entry i of a list starts at offset + 4*i and holds width, height, minimum fps and
            // maximum fps.
            int at = offset + i * 4;
            packedParams[at] = size.getWidth();
            packedParams[at + 1] = size.getHeight();
            packedParams[at + 2] = fps[0];
            packedParams[at + 3] = fps[1];
        }
    }

    /** Lowest and highest frame rate (at most 30) the camera's AE ranges and the size's frame duration allow. */
    private int[] fpsLimits(StreamConfigurationMap map, int format, Size size) {
        // Starting min at MAX_VALUE and max at 0 means no usable range leaves max at 0, which the
        // check below turns into {0, 0}.
        int min = Integer.MAX_VALUE;
        int max = 0;
        Range[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null) {
            for (Range range : ranges) {
                int lower = (Integer) range.getLower();
                int upper = (Integer) range.getUpper();
                // Ranges starting below 1 fps or reaching above 30 fps are skipped. The limits are
                // the lowest lower bound and highest upper bound of the rest. Example: (15,30),
                // (30,30), (7,60) give 15..30.
                if (lower < 1 || upper > 30) continue;
                min = Math.min(min, lower);
                max = Math.max(max, upper);
            }
        }
        long duration = map.getOutputMinFrameDuration(format, size);
        if (duration > 0) {
            // The size's minimum frame duration caps the rate in whole frames, using integer
            // division. Example: 50,000,000 ns gives 1e9/5e7 = 20, so 15..30 becomes 15..20. A
            // duration of 0 or less leaves max as it is.
            max = (int) Math.min(max, 1_000_000_000L / duration);
        }
        // No usable range, or a cap that drops below 1, marks the size as having no frame rate.
        if (max < 1) return new int[]{0, 0};
        // min is clamped to max so the pair is never inverted. Example: only (24,30) with a 20 fps
        // cap gives {20, 20}.
        return new int[]{Math.min(min, max), max};
    }

    /** Whether a session of this preview size, still size (0 x 0 for none) and frame rate can be opened. */
    public final boolean isValidRequest(int width, int height, int jpegWidth, int jpegHeight, int fps) {
        // Stays 0 when the preview size is not in the list, so any fps then fails the check below.
        int maxFps = 0;
        for (int i = 0; i < primarySizes.size(); i++) {
            Size size = (Size) primarySizes.get(i);
            if (size.getWidth() == width && size.getHeight() == height) {
                // Reads the packed maximum fps of the matching entry. Example: index 2 reads slot
                // 12 + 8 + 3 = 23.
                maxFps = packedParams[12 + i * 4 + 3];
                break;
            }
        }
        // The fps must also fit one of the camera's AE target ranges, as selectFpsRange judges.
        if (fps < 1 || fps > maxFps || ContentInfoWrapper.selectFpsRange(characteristics, fps) == null) {
            return false;
        }
        // 0 x 0 means a session with no still output, which needs no still-size check.
        if (jpegWidth == 0 && jpegHeight == 0) {
            return true;
        }
        // Size equality compares width and height, so a fresh Size finds a listed still size.
        return secondarySizes.contains(new Size(jpegWidth, jpegHeight));
    }
}
