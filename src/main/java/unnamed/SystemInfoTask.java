/*
 * Collects one section of device diagnostics into a StringBuilder supplied by the caller, and a
 * byte code picks the section: memory, storage, display, power, or a set of property lookups. Each
 * run call reads the matching Android system service or API, formats the values, and passes
 * label/value pairs to FeatureFlags helpers that write into the shared builder. Sections that need
 * newer APIs check Build.VERSION.SDK_INT before calling them. A missing service produces a single
 * fallback entry in place of the whole section.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;

public final class SystemInfoTask implements Runnable {
    /**
     * Picks the section in run: 0 is memory, 1 is storage, 2 is display and 3 is power; every
     * other value, including negative bytes, falls to the property lookups.
     */
    public final byte mode;
    public final Context context;
    /**
     * The caller owns this builder and it is appended to in place; StringBuilder is
     * unsynchronized, so tasks that share one builder must not run at the same time.
     */
    public final StringBuilder output;

    public SystemInfoTask(Context context, StringBuilder output, byte mode) {
        this.mode = mode;
        this.context = context;
        this.output = output;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0: {
                Context context = this.context;
                ActivityManager activityManager = context.getSystemService(ActivityManager.class);
                StringBuilder sb = this.output;
                // getSystemService can return null, so the section falls back to one entry instead
                // of throwing.
                if (activityManager == null) {
                    FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
                    return;
                }
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // totalMem and availMem are byte counts, and formatShortFileSize renders them with
                // a size unit in the context's locale.
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), Formatter.formatShortFileSize(context, memoryInfo.totalMem));
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), Formatter.formatShortFileSize(context, memoryInfo.availMem));
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), memoryInfo.lowMemory);
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), activityManager.isLowRamDevice());
                // getMemoryClass reports megabytes, so the value is scaled to bytes. The long cast
                // comes first because an int product overflows: 2048 * 1048576 = 2^31, which
                // exceeds Integer.MAX_VALUE.
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), Formatter.formatShortFileSize(context, ((long) activityManager.getMemoryClass()) * 1048576));
                // The nested MediaTask is built only on API 28 and above; below that no entry is
                // written for it.
                if (Build.VERSION.SDK_INT >= 28) {
                    FeatureFlags.appendTask(sb, StringDecoder.decode(new byte[]{}, ""), new MediaTask(sb, activityManager, (byte) 7));
                }
                // getDeviceConfigurationInfo may return null, and in that case a decoded
                // placeholder replaces the GLES version string.
                ConfigurationInfo deviceConfigurationInfo = activityManager.getDeviceConfigurationInfo();
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), deviceConfigurationInfo == null ? StringDecoder.decode(new byte[]{}, "") : deviceConfigurationInfo.getGlEsVersion());
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), context.getPackageManager().hasSystemFeature(StringDecoder.decode(new byte[]{}, "")));
                return;
            }
            case 1: {
                // Measures the filesystem that holds the app's internal files directory, not
                // external storage; total and available bytes come from the same StatFs snapshot.
                StatFs statFs = new StatFs(this.context.getFilesDir().getAbsolutePath());
                FeatureFlags.append(this.output, StringDecoder.decode(new byte[]{}, ""), Formatter.formatShortFileSize(this.context, statFs.getTotalBytes()));
                FeatureFlags.append(this.output, StringDecoder.decode(new byte[]{}, ""), Formatter.formatShortFileSize(this.context, statFs.getAvailableBytes()));
                return;
            }
            case 2: {
                Display display;
                Context context = this.context;
                DisplayManager displayManager = context.getSystemService(DisplayManager.class);
                // display stays null when either the DisplayManager or the default display is
                // unavailable, and both cases share the single fallback entry below.
                if (displayManager == null) {
                    display = null;
                } else {
                    display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
                }
                StringBuilder sb = this.output;
                if (display == null) {
                    FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
                    return;
                }
                // The active mode is read once here and formatted by FeatureFlags.formatMode, the
                // same way as each supported mode further down.
                Display.Mode mode = display.getMode();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                // getRealMetrics reports the full physical size including system bars, so width
                // and height are not reduced by decorations.
                display.getRealMetrics(displayMetrics);
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), displayMetrics.widthPixels + StringDecoder.decode(new byte[]{}, "") + displayMetrics.heightPixels);
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), displayMetrics.densityDpi);
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), context.getResources().getConfiguration().fontScale);
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), display.getRotation());
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), FeatureFlags.formatRate(display.getRefreshRate()));
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), FeatureFlags.formatMode(mode));
                StringBuilder sb2 = new StringBuilder();
                for (Display.Mode mode2 : display.getSupportedModes()) {
                    // The separator goes in only when sb2 already has content, so three modes
                    // produce two separators and none at the end.
                    if (sb2.length() > 0) {
                        sb2.append(StringDecoder.decode(new byte[]{}, ""));
                    }
                    sb2.append(FeatureFlags.formatMode(mode2));
                }
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), sb2);
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
                return;
            }
            case 3: {
                Context context = this.context;
                PowerManager powerManager = context.getSystemService(PowerManager.class);
                StringBuilder sb = this.output;
                // As in the memory section, a missing PowerManager yields one fallback entry and
                // no power fields.
                if (powerManager == null) {
                    FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
                    return;
                }
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), powerManager.isPowerSaveMode());
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), powerManager.isDeviceIdleMode());
                // The exemption is checked for this app's own package name.
                FeatureFlags.append(sb, StringDecoder.decode(new byte[]{}, ""), powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
                // getCurrentThermalStatus exists from API 29, so older devices get no thermal
                // entry at all.
                if (Build.VERSION.SDK_INT >= 29) {
                    int currentThermalStatus = powerManager.getCurrentThermalStatus();
                    String[] strArr = {StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "")};
                    String label = StringDecoder.decode(new byte[]{}, "");
                    String thermalStatus;
                    // Statuses 0 through 6 index the seven-entry label array directly, so 3 picks
                    // strArr[3]. Anything else, such as -1 or 7, is built from the raw number
                    // instead, which keeps an unexpected status from throwing
                    // ArrayIndexOutOfBoundsException.
                    if (currentThermalStatus < 0 || currentThermalStatus >= 7) {
                        thermalStatus = StringDecoder.decode(new byte[]{27}, "", new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(currentThermalStatus));
                    } else {
                        thermalStatus = strArr[currentThermalStatus];
                    }
                    FeatureFlags.append(sb, label, thermalStatus);
                }
                return;
            }
            default: {
                // Each appendProperty call takes a key and a fallback string; the first pair is
                // held in locals but follows the same pattern as the calls after it.
                String key = StringDecoder.decode(new byte[]{}, "");
                String fallback = StringDecoder.decode(new byte[]{}, "");
                Context context = this.context;
                FeatureFlags.appendProperty(context, this.output, key, fallback);
                FeatureFlags.appendProperty(context, this.output, StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
                FeatureFlags.appendProperty(context, this.output, StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
                FeatureFlags.appendProperty(context, this.output, StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
                int sdkInt = Build.VERSION.SDK_INT;
                // The last two lookups are gated on SDK levels 33 and 37; sdkInt is read once and
                // reused for both checks.
                if (sdkInt >= 33) {
                    FeatureFlags.appendProperty(context, this.output, StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
                }
                if (sdkInt >= 37) {
                    FeatureFlags.appendProperty(context, this.output, StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
                }
                return;
            }
        }
    }
}
