/*
 * Builds a list of device readiness checks and routes a tapped check to a settings screen or a
 * tutorial. One shared instance comes from getInstance. refreshIfDue limits how often a refresh
 * runs and queues it on a single background thread, and statusItems holds the current list for
 * observers. buildStatusItems reads settings, a child process, system services and free storage,
 * and turns each result into a CheckItem. handleItemAction picks an intent from the item's level,
 * and launchIntentOrShowError tries that intent, then a fallback intent, and shows a toast only
 * when both fail.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.dalbelix.app.x86_64.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class DeviceCheckHelper {

    // Minimum time between two refreshes of the check list
    private static final long REFRESH_INTERVAL_MS = 1_500L;

    /**
     * Shared instance, created lazily and written only inside the synchronized getInstance.
     */
    public static DeviceCheckHelper instance;

    public final Application application;
    /**
     * A single thread, so queued refresh tasks run one at a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory((byte) 0));
    /**
     * Starts as an empty list so observers get a non-null value before the first refresh finishes.
     */
    public final MutableLiveData<List<CheckItem>> statusItems =
            new MutableLiveData<>(java.util.Collections.emptyList());
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last refresh in elapsedRealtime milliseconds; 0 means no refresh yet and counts
     * as due whatever the interval.
     */
    public long lastRefreshTime;
    /**
     * Set before a task is queued, so calls made while a refresh is pending queue nothing more.
     */
    public boolean checkPending;

    static {
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
    }

    public DeviceCheckHelper(Application application) {
        this.application = application;
    }

    /**
     * Synchronized so two threads cannot create two instances; storing the application context
     * keeps no Activity alive through the instance.
     */
    public static synchronized DeviceCheckHelper getInstance(Context context) {
        DeviceCheckHelper current = instance;
        if (current == null) {
            current = new DeviceCheckHelper((Application) context.getApplicationContext());
            instance = current;
        }
        return current;
    }

    public final synchronized void refreshIfDue() {
        long now = SystemClock.elapsedRealtime();
        // With lastRefreshTime 10_000, a call at 11_000 (1000 ms later) does nothing and a call at
        // 11_600 queues a task. elapsedRealtime is monotonic, so wall-clock changes do not affect
        // the interval.
        if (!checkPending && (now - lastRefreshTime >= REFRESH_INTERVAL_MS || lastRefreshTime == 0L)) {
            checkPending = true;
            executor.execute(new TaskDispatcher(this, (byte) 9));
        }
    }

    /**
     * Builds the list of device checks shown to the user.
     */
    public final ArrayList<CheckItem> buildStatusItems() {
        // Items are added in a fixed order; below API 31 the first two are skipped, giving four
        // items instead of six.
        ArrayList<CheckItem> items = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Tri-state: null when the setting cannot be read or holds a value other than 0 or 1,
            // and this maps to UNKNOWN.
            Boolean developerOptions = isDeveloperOptionsEnabled();
            // The icon is ERROR in every state, unlike the other items.
            items.add(new CheckItem(
                    StringDecoder.decode(new byte[]{}, ""),
                    R.string.check_developer_options,
                    developerOptions == null
                            ? R.string.check_developer_options_unknown
                            : developerOptions
                            ? R.string.check_developer_options_ready
                            : R.string.check_developer_options_off,
                    developerOptions == null
                            ? CheckState.UNKNOWN
                            : developerOptions
                            ? CheckState.READY
                            : CheckState.OFF,
                    CheckIcon.ERROR));

            // Read the value through a child process; on any failure it stays null.
            String setting = StringDecoder.decode(new byte[]{}, "");
            // null means the command failed, timed out or exited nonzero; an empty string means it
            // printed no first line.
            String getprop = null;
            Process process = null;
            try {
                // Merging stderr into stdout leaves a single stream to read.
                process = new ProcessBuilder(
                        StringDecoder.decode(new byte[]{}, ""), setting)
                        .redirectErrorStream(true)
                        .start();
                // Waits at most 750 ms; on timeout the process is killed and getprop stays null.
                if (!process.waitFor(750, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly();
                } else if (process.exitValue() != 0) {
                    Log.w(StringDecoder.decode(new byte[]{}, ""),
                            StringDecoder.decode(new byte[]{}, "") + setting);
                } else {
                    // Only the first output line is used, trimmed of surrounding whitespace.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                        String line = reader.readLine();
                        getprop = line == null ? "" : line.trim();
                    }
                }
            } catch (Exception ex) {
                Log.w(StringDecoder.decode(new byte[]{}, ""),
                        StringDecoder.decode(new byte[]{}, "") + setting, ex);
            } finally {
                // Runs on every path, so the process is released after success, failure or
                // timeout.
                if (process != null) {
                    process.destroy();
                }
            }
            boolean abRead;
            try {
                // Reuses setting to hold the global value, which is null when the key is unset.
                setting = Settings.Global.getString(
                        application.getContentResolver(),
                        StringDecoder.decode(new byte[]{}, ""));
                abRead = true;
            } catch (SecurityException e) {
                Log.w(StringDecoder.decode(new byte[]{}, ""),
                        StringDecoder.decode(new byte[]{}, ""), e);
                // Only a SecurityException makes the state UNKNOWN outright; a null value still
                // falls through to the command output.
                abRead = false;
            }

            CheckState childProcessState;
            if (!abRead) {
                childProcessState = CheckState.UNKNOWN;
            } else {
                Boolean parsed;
                // Example: a non-empty global value is parsed and the command output is ignored.
                // With an empty value, a null getprop gives UNKNOWN, and an empty getprop gives
                // TRUE and then ACTION.
                if (setting != null && !setting.isEmpty()) {
                    parsed = parseOnOff(setting);
                } else if (getprop == null) {
                    parsed = null;
                } else {
                    parsed = getprop.isEmpty()
                            ? Boolean.TRUE
                            : parseOnOff(getprop);
                }
                // The mapping is inverted compared with developer options: TRUE means ACTION and
                // FALSE means READY. Any state other than READY, including UNKNOWN, gets the
                // action text and the ALERT icon.
                childProcessState = parsed == null
                        ? CheckState.UNKNOWN
                        : parsed
                        ? CheckState.ACTION
                        : CheckState.READY;
            }
            // The command output is only used when the global setting is empty.
            items.add(new CheckItem(
                    StringDecoder.decode(new byte[]{}, ""),
                    R.string.check_child_processes,
                    childProcessState == CheckState.READY
                            ? R.string.check_child_processes_ready
                            : R.string.check_child_processes_action,
                    childProcessState,
                    childProcessState == CheckState.READY
                            ? CheckIcon.CHECK
                            : CheckIcon.ALERT));
        }

        // A null manager counts as not ready.
        NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
        // From API 33 on, notifications also need AppInstaller.getPermissionState to return 0 for
        // one permission; below that, the app-level toggle alone decides.
        boolean notificationsReady = notificationManager != null
                && notificationManager.areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || AppInstaller.getPermissionState(application,
                StringDecoder.decode(new byte[]{}, "")) == 0);
        items.add(new CheckItem(
                StringDecoder.decode(new byte[]{}, ""),
                R.string.check_notifications,
                notificationsReady
                        ? R.string.check_notifications_ready
                        : R.string.check_notifications_action,
                notificationsReady
                        ? CheckState.READY
                        : CheckState.ACTION,
                notificationsReady
                        ? CheckIcon.CHECK
                        : CheckIcon.HELP));

        ActivityManager activityManager = application.getSystemService(ActivityManager.class);
        // isBackgroundRestricted exists from API 28, so older devices are always treated as
        // unrestricted and READY.
        boolean backgroundState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && activityManager != null
                && activityManager.isBackgroundRestricted();
        items.add(new CheckItem(
                StringDecoder.decode(new byte[]{}, ""),
                R.string.check_background,
                backgroundState
                        ? R.string.check_background_action
                        : R.string.check_background_ready,
                backgroundState
                        ? CheckState.ACTION
                        : CheckState.READY,
                backgroundState
                        ? CheckIcon.BLOCKED
                        : CheckIcon.CHECK));

        PowerManager powerManager = application.getSystemService(PowerManager.class);
        // Ready only when the app is exempt from battery optimizations; a null manager counts as
        // not exempt.
        boolean batteryState = powerManager != null && powerManager.isIgnoringBatteryOptimizations(application.getPackageName());
        items.add(new CheckItem(
                StringDecoder.decode(new byte[]{}, ""),
                R.string.check_battery,
                batteryState
                        ? R.string.check_battery_ready
                        : R.string.check_battery_action,
                batteryState
                        ? CheckState.READY
                        : CheckState.OFF,
                batteryState
                        ? CheckIcon.CHECK
                        : CheckIcon.BATTERY));

        // Free space in the app's files directory
        StatFs dataStat = new StatFs(application.getFilesDir().getAbsolutePath());
        long availableBytes = dataStat.getAvailableBytes();
        // The thresholds are decimal gigabytes, giving three bands. Below 10e9 bytes the state is
        // ACTION with a BLOCKED icon and the size as an argument. From 10e9 up to but not
        // including 20e9 it is OFF with the recommended text and a CHECK icon. From 20e9 on it is
        // READY.
        boolean storageEnough = availableBytes >= 10_000_000_000L;
        boolean storageRecommended = storageEnough && availableBytes < 20_000_000_000L;
        // Truncated tenths of a gigabyte: 7_345_000_000 / 100_000_000 gives 73, which is passed as
        // 7.3. Math.max keeps a negative reading from producing a negative size.
        long availableGbTenths = Math.max(0L, availableBytes) / 100_000_000L;
        // A format argument is passed only for the action text, which shows the current free
        // space.
        Object[] storageArgs = storageEnough
                ? new Object[0]
                : new Object[]{availableGbTenths / 10.0};
        items.add(new CheckItem(
                StringDecoder.decode(new byte[]{}, ""),
                R.string.check_storage,
                storageRecommended
                        ? R.string.check_storage_recommended
                        : storageEnough
                        ? R.string.check_storage_ready
                        : R.string.check_storage_action,
                storageRecommended
                        ? CheckState.OFF
                        : storageEnough
                        ? CheckState.READY
                        : CheckState.ACTION,
                storageEnough
                        ? CheckIcon.CHECK
                        : CheckIcon.BLOCKED,
                storageArgs));

        // Builds a new list on every call; callers decide where it is published.
        return items;
    }

    /**
     * The argument must be non-null; both callers check for null before calling. Two spellings map
     * to TRUE, two to FALSE, and anything else gives null.
     */
    public static Boolean parseOnOff(String value) {
        if (value.isEmpty()) {
            return null;
        }
        // Locale.US keeps lowercasing independent of the device locale, for example the Turkish
        // dotless i.
        String normalized = value.trim().toLowerCase(Locale.US);
        if (StringDecoder.decode(new byte[]{}, "").equals(normalized)
                || StringDecoder.decode(new byte[]{}, "").equals(normalized)) {
            return Boolean.TRUE;
        }
        if (StringDecoder.decode(new byte[]{}, "").equals(normalized)
                || StringDecoder.decode(new byte[]{}, "").equals(normalized)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * The default -1 covers an unset key. 1 gives TRUE, 0 gives FALSE, any other value gives null,
     * and a SecurityException also gives null.
     */
    public final Boolean isDeveloperOptionsEnabled() {
        try {
            int developerOptionsState = Settings.Global.getInt(
                    application.getContentResolver(),
                    StringDecoder.decode(new byte[]{}, ""),
                    -1);
            if (developerOptionsState == 1) {
                return Boolean.TRUE;
            }
            return developerOptionsState == 0 ? Boolean.FALSE : null;
        } catch (SecurityException e) {
            Log.w(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""), e);
            return null;
        }
    }

    /**
     * The switch uses the enum ordinal of item.level, so reordering that enum's constants changes
     * which action runs. It returns false when a tutorial is shown or the ordinal is 0 or
     * unmatched; otherwise it returns the launch result.
     */
    public final boolean handleItemAction(HostActivity activity, CheckItem item, boolean clicked) {
        Intent intent;
        // Dispatch on the position of the item's action constant
        switch (item.level.ordinal()) {
            case 1:
                FormState.showTutorial(activity, SettingsDialogType.CHILD, clicked);
                return false;
            case 2:
                // The extras intent opens only when the check returns exactly TRUE; false or
                // unreadable shows the developer tutorial.
                if (!Boolean.TRUE.equals(isDeveloperOptionsEnabled())) {
                    FormState.showTutorial(activity, SettingsDialogType.DEVELOPER, clicked);
                    return false;
                }
                intent = createExtrasIntent();
                break;
            case 3:
                intent = new Intent(StringDecoder.decode(new byte[]{}, ""))
                        .putExtra(StringDecoder.decode(new byte[]{}, ""), application.getPackageName());
                break;
            case 4:
                // The data URI is a prefix plus this app's package name, so the screen opens for
                // this app's own entry.
                intent = new Intent(StringDecoder.decode(new byte[]{}, ""),
                        Uri.parse(StringDecoder.decode(new byte[]{}, "") + application.getPackageName()));
                break;
            case 5:
                intent = new Intent(StringDecoder.decode(new byte[]{}, ""),
                        Uri.parse(StringDecoder.decode(new byte[]{}, "") + application.getPackageName()));
                break;
            default:
                return false;
        }
        return launchIntentOrShowError(activity, intent);
    }

    /**
     * The same key and value go in as a top-level extra and inside a Bundle stored under a second
     * extra key.
     */
    public static Intent createExtrasIntent() {
        String key = StringDecoder.decode(new byte[]{}, "");
        String value = StringDecoder.decode(new byte[]{}, "");
        Bundle extras = new Bundle();
        extras.putString(key, value);
        return new Intent(StringDecoder.decode(new byte[]{}, ""))
                .putExtra(key, value)
                .putExtra(StringDecoder.decode(new byte[]{}, ""), extras);
    }

    public static boolean launchIntentOrShowError(HostActivity activity, Intent intent) {
        // The || short-circuits, so the fallback intent starts only when the first one fails.
        if (startActivitySafely(activity, intent)
                || startActivitySafely(activity, new Intent(StringDecoder.decode(new byte[]{}, "")))) {
            return true;
        }
        Toast.makeText(activity, R.string.open_system_settings_failed, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Catches only ActivityNotFoundException and SecurityException and logs the intent action; any
     * other exception reaches the caller.
     */
    public static boolean startActivitySafely(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, "") + intent.getAction(), e);
            return false;
        }
    }
}
