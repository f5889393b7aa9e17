/*
 * Checks the share provider against a temporary 1234-byte file set as the app's source APK. A
 * query on the provider's Uri must give exactly one row, and opening the same Uri for reading must
 * throw FileNotFoundException.
 */
package com.dalbelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/**
 * The APK share provider describes the app's own APK under its one Uri and refuses the read mode a receiving app
 * asks for, because the accepted mode is a hidden string (and its Uri scheme, hidden too, is no content scheme).
 */
@RunWith(RobolectricTestRunner.class)
public class ApkShareProviderTest {
    @Test
    public void describesTheApkButRefusesToOpenIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), new byte[1234]);
        // Sets the app's sourceDir to the temp file, which becomes the APK the provider is
        // expected to describe.
        context.getApplicationInfo().sourceDir = apk.getPath();
        ApkShareProvider provider = Robolectric.setupContentProvider(ApkShareProvider.class);
        Uri uri = ApkShareProvider.buildUri(context);

        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        try {
            provider.openFile(uri, "r");
            // Reaching this line means openFile returned without throwing, which fails the test.
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
