/*
 * Classifies the device as TV, tablet or phone. A particular system feature reported by the
 * package manager means TV. Otherwise the real metrics of the default display decide between
 * tablet and phone. Phone is also the result when there is no display manager or no valid default
 * display.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.function.Supplier;

public final class DeviceTypeSupplier implements Supplier {
    public final Context context;

    public DeviceTypeSupplier(Context context) {
        this.context = context;
    }

    @Override
    public final Object get() {
        AppInitializer deviceType = AppInitializer.PHONE;
        Context context = this.context;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null && packageManager.hasSystemFeature(StringDecoder.decode(new byte[0], ""))) {
            return AppInitializer.TV;
        }
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        Display display;
        if (displayManager == null) {
            display = null;
        } else {
            display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        }
        if (display != null && display.isValid()) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Real metrics give the full physical pixel size with no system bars taken off, so the
            // test does not depend on how much space the bars use.
            display.getRealMetrics(displayMetrics);
            // Example: 1200x1920 at 320 dpi gives 1200*160 = 192000 against 320*600 = 192000,
            // which is equal, so the result is TABLET. A side of 1080 gives 172800, so PHONE. The
            // long multiply keeps the products from overflowing int, and the positive checks turn
            // zero metrics into PHONE.
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            int densityDpi = displayMetrics.densityDpi;
            // Smallest side of at least 600dp counts as a tablet
            if (widthPixels > 0 && heightPixels > 0 && densityDpi > 0 && Math.min(widthPixels, heightPixels) * 160L >= densityDpi * 600L) {
                return AppInitializer.TABLET;
            }
            return deviceType;
        }
        return deviceType;
    }
}
