/*
 * Registers one shadow camera, id 0, that faces back, has sensor orientation 90 and a 15 to 30 fps
 * range, and offers YUV and JPEG output sizes. It then reads the flat int array from
 * HostCameraManager.describe. Entry 0 is the camera count and the first camera's fields start at
 * offset 2, so each assert reads 2 plus a field offset. Opening through command must return -13,
 * and HostVideoEncoder.describe must report zero encoders.
 */
package com.dalbelix.app.hardware.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;

import com.dalbelix.app.hardware.codec.HostVideoEncoder;

import com.dalbelix.app.hardware.HardwareManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The guest's camera list is built from Camera2; opening is refused without permission; no H.264 encoder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostCameraDescribeTest {

    @Test
    public void describesBackCameraRefusesOpenAndFindsNoEncoder() {
        assertNotNull(HardwareManager.secureRandom); // loads the native core, as every session start does
        Context context = RuntimeEnvironment.getApplication();
        // The characteristics are filled in through their shadow, because CameraCharacteristics
        // has no public setters.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30)});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(0x21 /* HAL BLOB: JPEG as the map stores it */, new Size(1920, 1080))
                .build());
        // Registering the camera with the shadow CameraManager under id 0 lets describe find it
        // through Camera2.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);

        HostCameraManager manager = new HostCameraManager(context, 9);
        HostCameraManager.instance = manager;
        try {
            int[] list = HostCameraManager.describe();
            assertEquals(1, list[0]);
            assertEquals(1, list[2 + 1]);               // back facing
            assertEquals(90, list[2 + 2]);              // rotation for display rotation 0
            assertEquals(2, list[2 + 10]);              // YUV sizes, largest first
            // The first size pair is 1280 by 720, the larger of the two YUV sizes added above.
            assertEquals(1280, list[2 + 12]);
            assertEquals(720, list[2 + 13]);
            // 30 is the upper end of the single 15 to 30 fps range.
            assertEquals(30, list[2 + 15]);
            assertEquals(1, list[2 + 11]);              // JPEG sizes
            // The one JPEG size, 1920 by 1080, has its width at field 140.
            assertEquals(1920, list[2 + 140]);

            // Opening needs the (hidden) camera permission: refused with -13.
            assertEquals(-13, HostCameraManager.command(1, 2, new int[]{0, 1280, 720, 30, 0, 0, 0, 0}, 0));
            // The encoder's MIME type is hidden: no encoder offers the camera sizes.
            assertEquals(0, HostVideoEncoder.describe()[0]);
        } finally {
            // release sits in finally, so the manager kept in the static instance is released even
            // when an assert fails.
            HostCameraManager.release();
        }
    }
}
