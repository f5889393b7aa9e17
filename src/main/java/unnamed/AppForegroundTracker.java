/*
 * Keeps a single main-thread tracker that counts started activities and, each time the app goes
 * from background to foreground, asks for a check, running at most one at a time. Progress is
 * published as an UpdateState in a MutableLiveData. A request flips that state to checking on the
 * main thread before handing a TaskDispatcher to a single-thread executor. The constructor
 * restores a stored config snapshot and the time of the last check, so non-forced checks wait out
 * the rest of a 24-hour interval. Every public entry point asserts it is on the main thread,
 * because the counters and flags are plain fields with no locking.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long CHECK_INTERVAL_MS = 86400000L;

    /**
     * Set once by getInstance; it needs no synchronization because getInstance asserts the main
     * thread first.
     */
    public static AppForegroundTracker instance;
    public static final String appPackage;
    public final SharedPreferences prefs;
    public final DispatchTask settingsSource;
    public final short sequence;
    public final Clock clock;
    public final boolean isLiveBuild;
    public final boolean enabled;
    public final MutableLiveData<UpdateState> stateHolder;
    public final ExecutorService executor;
    public final Handler mainHandler;
    public long lastChecked = -1L;
    /**
     * Starts true so that the first counted activity start counts as coming to the foreground and
     * requests a check.
     */
    public boolean inBackground = true;
    /**
     * Accumulates forced requests that arrive while a check is already running.
     */
    public boolean pendingCheck;
    public long pendingForce;
    public int startedCount;
    /**
     * Measured on the SystemClock.elapsedRealtime scale; the default 0 lets the first non-forced
     * check run at once.
     */
    public long nextCheckAt;

    static {
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        appPackage = StringDecoder.decode(new byte[]{}, "")
                .equals(StringDecoder.decode(new byte[]{}, ""))
                ? StringDecoder.decode(new byte[]{}, "")
                : StringDecoder.decode(new byte[]{}, "");
    }

    public static AppForegroundTracker getInstance(Context context) {
        assertMainThread();
        if (instance != null) {
            return instance;
        }
        // The application context is kept rather than the caller, so no Activity is held by the
        // singleton.
        Application app = (Application) context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(StringDecoder.decode(new byte[]{}, ""), Context.MODE_PRIVATE);
        instance = new AppForegroundTracker(app,
            prefs,
            new DispatchTask(new UrlSource(StringDecoder.decode(new byte[]{}, "")), (byte)10)
        );
        // Callbacks registered after this activity's onStart would never see that start, leaving
        // startedCount at zero, so the start is replayed by hand.
        if (context instanceof Activity && context instanceof LifecycleOwner
                && ((LifecycleOwner) context).getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0) {
            instance.onActivityStarted((Activity) context);
        }
        return instance;
    }

    public AppForegroundTracker(Application app, SharedPreferences prefs, DispatchTask settingsSource) {
        assertMainThread();
        this.prefs = prefs;
        this.settingsSource = settingsSource;
        this.sequence = 1063;
        this.clock = new Clock();
        this.isLiveBuild = appPackage.equals(app.getPackageName());
        this.enabled = true;
        ConfigRecord initial = ConfigRecord.EMPTY;
        try {
            String snapshot = prefs.getString(StringDecoder.decode(new byte[]{}, ""), null);
            if (snapshot != null) {
                initial = ConfigRecord.parse(snapshot);
                long now = SystemClock.elapsedRealtime();
                // Wall time is what gets stored because elapsedRealtime restarts at boot; the
                // remaining wait is then moved onto the elapsedRealtime scale.
                long storedCheckedAtWall = prefs.getLong(StringDecoder.decode(new byte[]{}, ""), 0L);
                long wall = System.currentTimeMillis();
                // Wait out the rest of the interval since the stored check; a clock set back waits a full interval.
                long retry = 0L;
                if (storedCheckedAtWall > 0L) {
                    if (wall < storedCheckedAtWall) retry = CHECK_INTERVAL_MS;
                    else {
                        // Example: a check stored 6 hours ago gives age 21,600,000 and retry
                        // 64,800,000, so nextCheckAt lands 18 hours from now.
                        long age = wall - storedCheckedAtWall;
                        if (age < CHECK_INTERVAL_MS) retry = CHECK_INTERVAL_MS - age;
                    }
                }
                nextCheckAt = now + retry;
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
            prefs.edit()
                .remove(StringDecoder.decode(new byte[]{}, ""))
                .remove(StringDecoder.decode(new byte[]{}, ""))
                .apply();
        }
        // Starts idle (not checking), with version 0, using whatever config was restored.
        this.stateHolder = new MutableLiveData<>(new UpdateState(initial, false, false, 0L));
        this.mainHandler = new Handler(Looper.getMainLooper());
        // A single worker thread means queued check tasks run one after another, never in
        // parallel.
        this.executor = enabled
            ? Executors.newSingleThreadExecutor(new NamedThreadFactory((byte) 3))
            : null;
        if (enabled) {
            // This registration is what delivers onActivityStarted and onActivityStopped.
            app.registerActivityLifecycleCallbacks(this);
        }
    }

    /** Fails unless called on the main thread. */
    public static void assertMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        Assertions.fail(StringDecoder.decode(new byte[]{}, ""));
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public final void onActivityDestroyed(Activity activity) {}

    @Override
    public final void onActivityPaused(Activity activity) {}

    @Override
    public final void onActivityResumed(Activity activity) {}

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public final void onActivityStarted(Activity activity) {
        assertMainThread();
        // Every start is counted, but only the first one after going to the background triggers a
        // request.
        startedCount++;
        if (inBackground) {
            inBackground = false;
            requestCheck(false);
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        assertMainThread();
        // Clamped at zero so that a stop whose start was never counted cannot drive the count
        // negative.
        startedCount = Math.max(0, startedCount - 1);
        // A stop caused by a configuration change, such as rotation, is followed by a new start,
        // so it is not treated as leaving the foreground.
        if (startedCount == 0 && !activity.isChangingConfigurations()) {
            inBackground = true;
        }
    }

    public final UpdateState getState() {
        assertMainThread();
        return stateHolder.getValue();
    }

    /**
     * Non-forced requests are dropped until nextCheckAt. A request made during a running check
     * only records force in pendingCheck.
     */
    public final void requestCheck(boolean force) {
        assertMainThread();
        if (!enabled) return;
        final UpdateState current = getState();
        if (current.checking) {
            pendingCheck |= force;
            return;
        }
        if (!force && SystemClock.elapsedRealtime() < nextCheckAt) return;
        pendingCheck |= (force || pendingForce != 0L);
        // The checking flag is set on the main thread before the task is queued, so any request
        // that follows sees current.checking and does not queue a second task.
        final UpdateState checking = new UpdateState(current.config, true, false, current.version);
        stateHolder.setValue(checking);
        final TaskDispatcher task = new TaskDispatcher(this, (byte) 24);
        executor.execute(task);
    }
}
