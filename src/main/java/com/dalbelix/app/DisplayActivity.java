/*
 * Shows a running guest's display on a surface view, scaled to fit the host window, with a loading
 * overlay until the guest session is ready. refreshBootState is the central step: listener
 * callbacks, messages and refreshTask all call it. It compares the active launch's timestamp with
 * the stored guest ids to decide when to reset boot progress, reattach the surface, queue a
 * restart or hide the overlay. The lifecycle callbacks keep the resumed and windowFocused flags
 * current, and they switch the host sensor, clipboard, brightness, camera, location and audio
 * helpers on and off. Background work runs in order on one single-thread executor.
 */
package com.dalbelix.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.dalbelix.app.apps.GuestControl;
import com.dalbelix.app.hardware.audio.HostAudioManager;
import com.dalbelix.app.hardware.camera.HostCameraManager;
import com.dalbelix.app.hardware.clipboard.HostClipboardManager;
import com.dalbelix.app.hardware.display.HostBrightnessManager;
import com.dalbelix.app.hardware.location.HostLocationManager;
import com.dalbelix.app.hardware.sensors.HostSensorManager;
import com.dalbelix.app.runtime.DisplayBridge;
import com.dalbelix.app.runtime.DalbelixService;
import com.dalbelix.app.update.UpdateUi;
import com.dalbelix.app.x86_64.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.ActivityRefresher;
import unnamed.BrightnessSession;
import unnamed.AppResources;
import unnamed.DeviceProfile;
import unnamed.DialogParams;
import unnamed.DispatchTask;
import unnamed.DisplayProfile;
import unnamed.HostActivity;
import unnamed.LayoutChangeListener;
import unnamed.MessageListener;
import unnamed.ActivityBackCallback;
import unnamed.OrientationHelper;
import unnamed.PermissionRequester;
import unnamed.RefreshTask;
import unnamed.RequestContract;
import unnamed.RuntimeManager;
import unnamed.RuntimeTask;
import unnamed.ScreenRegion;
import unnamed.ServiceStarter;
import unnamed.SettingsActionClickListener;
import unnamed.TouchGestureTracker;
import unnamed.StateListener;
import unnamed.StatusRecord;
import unnamed.StringDecoder;
import unnamed.SurfaceCallback;
import unnamed.TaskDispatcher;
import unnamed.ToggleController;
import unnamed.TouchListener;
import unnamed.VmRepository;

public final class DisplayActivity extends HostActivity implements StateListener, MessageListener {
    /**
     * Minimum gap between the process scans that refreshBootState queues, enforced through
     * nextSyncTime.
     */
    private static final int PROCESS_SCAN_INTERVAL_MS = 1000;
    public ServiceStarter audioController;
    public ToggleController cameraBridgeController;
    /**
     * Incremented in onPause and on focus loss; refreshBootState hands its current value, with the
     * guest id, to the restart task it queues. It is volatile because that task reads it on the
     * executor thread.
     */
    public volatile long eventSequence;
    public boolean homePending;
    public long lastRetryTime;
    public PermissionRequester locationController;
    public TextView loadingStageText;
    /**
     * While set, refreshBootState queues no further process scan, so at most one is waiting at a
     * time.
     */
    public boolean refreshScheduled;
    /**
     * Restart attempts for the current guest; reset to zero when the active launch changes, and
     * the guest is marked stopped once this reaches five.
     */
    public int retryCount;
    /**
     * While set, refreshBootState queues no further restart.
     */
    public boolean restartInProgress;
    public boolean windowFocused;
    public UpdateUi updateUi;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TouchGestureTracker touchTracker = new TouchGestureTracker();
    /**
     * Single thread, so the restart, scan and launch tasks run one at a time in submission order;
     * shut down in onDestroy.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Timestamp of the session whose surface was last attached; also used when deactivating or
     * detaching, so it keeps its old value after a deactivation.
     */
    public long attachedGuestId;
    public GuestSurfaceView displaySurface;
    /**
     * Timestamp of the session whose display has been accepted as ready; the overlay is hidden
     * only while the active launch matches it.
     */
    public long readyGuestId;
    public String appId;
    public FrameLayout rootLayout;
    public boolean resumed;
    public boolean surfaceReady;
    public Insets systemInsets = Insets.NONE;
    /**
     * Guest that used up its five restart attempts; for it the restart branch is skipped and a
     * ready display is accepted as is.
     */
    public long stoppedGuestId;
    /**
     * Session timestamp whose boot progress is shown; 0 while there is no active launch.
     */
    public long currentGuestId;
    /**
     * Process names read by currentBootStageText; cleared whenever the active launch changes.
     */
    public ArrayList bootProcessNames = new ArrayList();
    public View loadingOverlay;
    /**
     * Uptime in milliseconds before which no new process scan is queued.
     */
    public long nextSyncTime;
    /**
     * Shown as the stage text while the runtime process is not alive; replaced by
     * onDisplayStatusChanged.
     */
    public String waitingText;
    public String secondaryAppId;
    /**
     * Set once the secondary-app launch task has been queued; nothing in this class clears it, so
     * the task is queued at most once per activity instance.
     */
    public boolean launchRequested;
    public long pendingGuestId;
    /**
     * Posted to the main handler in onResume and removed in onPause.
     */
    public final RefreshTask refreshTask = new RefreshTask(this, (byte) 3);

    public DisplayActivity() {
        this.waitingText = AppResources.sAppContext.getString(R.string.runtime_starting, new Object[0]);
    }

    // Picks the sensor rotation offset from the orientation lock, the display rotation and the configuration.
    public final void applySensorOrientation(boolean useSensor) {
        StatusRecord activitySession = RuntimeManager.getInstance(this).activeLaunch;
        // A nonzero lock flag means landscape, as in applyRequestedOrientation; the preferences
        // supply the flag when no launch is active.
        int mode = activitySession == null ? DisplayProfile.fromPreferences(this).lockFlag : activitySession.lockFlag;
        Display display = this.rootLayout.getDisplay();
        int sensorMode = 0;
        int rotation;
        // getDisplay is null while the view is detached; the rotation is then taken as 0.
        if (display == null) {
            rotation = 0;
        } else {
            rotation = this.rootLayout.getDisplay()
                .getRotation();
        }
        int cfgOrientation = getResources().getConfiguration().orientation;
        boolean limitMode = mode != 0;
        int offsetMode = HostSensorManager.currentSensorMode;
        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // The comparison below is true when the natural orientation of the device is landscape.
        // For example, a landscape configuration at rotation 90 gives false, because the natural
        // orientation is portrait. An offset is needed only when that differs from the lock.
        if (cfgOrientation == Configuration.ORIENTATION_PORTRAIT || cfgOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            boolean limitLand = cfgOrientation == Configuration.ORIENTATION_LANDSCAPE;
            if ((rotated
                ? !limitLand : limitLand)
                != limitMode) {
                // Example: a portrait-natural phone locked to landscape, already showing landscape
                // at ROTATION_90, gets sensorMode 1. If the configuration is still portrait, an
                // even previous mode becomes 1 and an odd one (1 or 3) is kept.
                if (limitLand == limitMode && rotated) {
                    sensorMode = rotation;
                } else if ((offsetMode & 1)
                    == 0) {
                    sensorMode = 1;
                } else {
                    sensorMode = offsetMode;
                }
            }
        } else {
            // For an undefined or square configuration the previous mode is kept.
            sensorMode = offsetMode;
        }
        // The static fields are written, and the task posted to the active sensor's handler, only
        // when either value actually changes.
        if (HostSensorManager.sensorsWanted != useSensor || HostSensorManager.currentSensorMode != sensorMode) {
            HostSensorManager.sensorsWanted = useSensor;
            HostSensorManager.currentSensorMode = sensorMode;
            final HostSensorManager activeSensor = HostSensorManager.activeInstance;
            if (activeSensor != null) {
                activeSensor.handler.post(new TaskDispatcher(activeSensor, (byte) 17));
            }
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
     * one; this activity always finishes afterwards.
     */
    public final void openMainActivity(String sourceLabel) {
        Intent mainIntent = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(StringDecoder.decode(new byte[] {}, ""), appId);
        if (sourceLabel != null) {
            mainIntent.putExtra(StringDecoder.decode(new byte[] {}, ""), sourceLabel);
        }
        startActivity(mainIntent);
        finish();
    }

    /**
     * Lock flag 0 maps to portrait and any other value to landscape; the request is made only when
     * it differs from the current one.
     */
    public final void applyRequestedOrientation() {
        int sessionMode;
        StatusRecord activitySession = RuntimeManager.getInstance(this).activeLaunch;
        sessionMode = activitySession == null ? DisplayProfile.fromPreferences(this).lockFlag : activitySession.lockFlag;
        int mode = sessionMode == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (getRequestedOrientation() != mode) {
            setRequestedOrientation(mode);
        }
    }

    public final void refreshBootState() {
        // Without a resolved app id this activity returns to the main screen, unless an update is
        // pending; in that case it stays so the update UI can show.
        if (appId == null) {
            if (!updateUi.hasUpdateAvailable()) {
                openMainActivity(null);
                return;
            }
        } else {
            RuntimeManager runtime = RuntimeManager.getInstance(this);
            StatusRecord session = runtime.activeLaunch;
            // A missing launch counts as guest 0, so dropping the session also resets the boot
            // progress below.
            long guestId = session == null ? 0 : session.timestamp;
            if (currentGuestId != guestId) {
                currentGuestId = guestId;
                bootProcessNames.clear();
                nextSyncTime = 0;
                stoppedGuestId = 0;
                retryCount = 0;
                lastRetryTime = 0;
                TextView count = findViewById(R.id.loading_process_count);
                count.setText(AppResources.getLocalizedQuantityString(R.plurals.boot_process_count, 0));
                TextView name = findViewById(R.id.loading_processes);
                name.setText(getString(R.string.boot_process_waiting));
            }
            // A launch whose surface is not attached yet first gets its orientation and size
            // applied, and only then the attach, so the surface already has the right dimensions.
            if (session != null && attachedGuestId != session.timestamp) {
                applyRequestedOrientation();
                updateLayoutSize();
                attachDisplaySurface();
            }
            // The display counts as ready only when the process is alive, both bits of mask 6
            // (values 2 and 4) are set in the bridge state, and GuestControl reports running.
            int displayState = DisplayBridge.queryState();
            boolean displayReady = runtime.isProcessAlive()
                && (displayState & 6) == 6
                && GuestControl.running;
            // For a guest not yet accepted and not given up, a ready display triggers a restart
            // instead of being shown, and displayReady is cleared so the overlay stays. So below,
            // readyGuestId is set for a new guest only once it is in stoppedGuestId.
            if (displayReady && session != null && readyGuestId != guestId && stoppedGuestId != guestId) {
                // Restart the guest a limited number of times before giving up on it.
                long now = SystemClock.uptimeMillis();
                // Attempts need the activity resumed and focused, the surface ready, no restart
                // pending and the time past lastRetryTime; otherwise this pass only keeps the
                // overlay.
                if (resumed && windowFocused && surfaceReady && !restartInProgress && now >= lastRetryTime) {
                    if (retryCount >= 5) {
                        Log.w(StringDecoder.decode(new byte[] {}, ""), StringDecoder.decode(new byte[] {}, ""));
                        stoppedGuestId = guestId;
                    }
                    else {
                        restartInProgress = true;
                        pendingGuestId = guestId;
                        long generation = eventSequence;
                        retryCount++;
                        backgroundExecutor.execute(new ActivityRefresher(this,
                                generation,
                                guestId));
                    }
                }
                displayReady = false;
            }
            // The gesture tracker is reset on every pass where the display is not ready.
            if (!displayReady) {
                touchTracker.reset();
            }
            if (displayReady && session != null) {
                readyGuestId = session.timestamp;
                // pendingToken is published only while the bridge's session id matches, under the
                // same lock. onCreate checks the same three values, so a recreated activity can
                // skip the overlay.
                synchronized (DisplayBridge.stateLock) {
                    if (readyGuestId != 0 && readyGuestId == DisplayBridge.sessionId) {
                        DisplayBridge.pendingToken = readyGuestId;
                    }
                }
            }
            // The overlay stays up unless the process is alive and the active launch is the
            // accepted guest.
            boolean showLoading = !(runtime.isProcessAlive()
                && session != null
                && session.timestamp == readyGuestId);
            loadingOverlay.setVisibility(showLoading ? View.VISIBLE : View.GONE);
            loadingStageText.setText(runtime.isProcessAlive() ? currentBootStageText() : waitingText);
            if (showLoading && resumed) {
                long now = SystemClock.uptimeMillis();
                // Example: a scan queued at uptime 5000 sets nextSyncTime to 6000, so at most one
                // scan per second is queued, and only while the runtime process is alive.
                if (!refreshScheduled && now >= nextSyncTime
                    && RuntimeManager.getInstance(this).isProcessAlive()) {
                    refreshScheduled = true;
                    nextSyncTime = now + PROCESS_SCAN_INTERVAL_MS;
                    StatusRecord latest = RuntimeManager.getInstance(this).activeLaunch;
                    long sessionTimestamp = latest == null ? 0 : latest.timestamp;
                    backgroundExecutor.execute(new RuntimeTask(this,
                            sessionTimestamp,
                            (byte) 0));
                }
            }
            // homePending is cleared only when DisplayBridge.home() returns true; otherwise the
            // request is tried again on a later refresh.
            if (!updateUi.hasUpdateAvailable() && displayReady && resumed && windowFocused && homePending && DisplayBridge.home()) {
                homePending = false;
            }
            // The secondary app launch waits until no update is pending and the guest is running.
            if (!updateUi.hasUpdateAvailable() && secondaryAppId != null && !launchRequested && GuestControl.running) {
                launchRequested = true;
                backgroundExecutor.execute(new TaskDispatcher(this,
                        (byte) 7));
            }
        }
    }

    public final void updateLayoutSize() {
        StatusRecord activeSession = RuntimeManager.getInstance(this).activeLaunch;
        if (activeSession == null) {
            return;
        }
        // The session's region records the host area and insets the guest was sized for; the
        // insets array is in left, top, right, bottom order.
        OrientationHelper sessionState = activeSession.region;
        int width = rootLayout.getWidth();
        int height = rootLayout.getHeight();
        Insets insets = systemInsets;
        ScreenRegion region = sessionState.region;
        Insets activeInsets;
        // The system insets are dropped when the guest was sized for this exact host area.
        if (sessionState.enabled && Math.abs(width - region.width) <= 2
                && Math.abs(height - region.height) <= 2
                && Math.abs(insets.left - region.insets[0]) <= 2
                && Math.abs(insets.top - region.insets[1]) <= 2
                && Math.abs(insets.right - region.insets[2]) <= 2
                && Math.abs(insets.bottom - region.insets[3]) <= 2) {
            activeInsets = Insets.NONE;
        } else {
            activeInsets = systemInsets;
        }
        // The padding is changed only when it differs, and the gesture tracker is reset first
        // because the surface's position shifts.
        if (rootLayout.getPaddingLeft() != activeInsets.left || rootLayout.getPaddingTop() != activeInsets.top || rootLayout.getPaddingRight() != activeInsets.right || rootLayout.getPaddingBottom() != activeInsets.bottom) {
            touchTracker.reset();
            rootLayout.setPadding(activeInsets.left,
                    activeInsets.top,
                    activeInsets.right,
                    activeInsets.bottom);
        }
        Insets currentInsets = systemInsets;
        // The overlay takes whatever insets the root dropped, so it always clears the system bars.
        // Example: system top inset 80 with active insets NONE gives root padding 0 and overlay
        // top padding 80.
        int overlayLeft = currentInsets.left - activeInsets.left;
        int overlayTop = currentInsets.top - activeInsets.top;
        int overlayRight = currentInsets.right - activeInsets.right;
        int overlayBottom = currentInsets.bottom - activeInsets.bottom;
        if (loadingOverlay.getPaddingLeft() != overlayLeft || loadingOverlay.getPaddingTop() != overlayTop || loadingOverlay.getPaddingRight() != overlayRight || loadingOverlay.getPaddingBottom() != overlayBottom) {
            loadingOverlay.setPadding(overlayLeft,
                    overlayTop,
                    overlayRight,
                    overlayBottom);
        }
        int usableWidth = rootLayout.getWidth()
            - rootLayout.getPaddingLeft()
            - rootLayout.getPaddingRight();
        int usableHeight = rootLayout.getHeight()
            - rootLayout.getPaddingTop()
            - rootLayout.getPaddingBottom();
        // Before the first layout the width and height are 0, so nothing is sized.
        if (usableWidth <= 0 || usableHeight <= 0) {
            return;
        }
        // Aspect-fit scale. Example: a usable area of 1080x2000 with a 720x1280 guest gives
        // min(1.5, 1.5625) = 1.5 and a view of 1080x1920.
        double scale = Math.min((double) usableWidth / activeSession.width,
                (double) usableHeight / activeSession.height);
        // Flooring keeps the view inside the usable area, and the minimum of 1 keeps it from
        // collapsing to zero.
        int viewWidth = Math.max(1, (int) Math.floor(activeSession.width * scale));
        int viewHeight = Math.max(1, (int) Math.floor(activeSession.height * scale));
        FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams) displaySurface.getLayoutParams();
        // The layout params are set only when the size changes, and touch tracking is reset first
        // since the mapping to guest pixels changes.
        if (surfaceParams.width != viewWidth || surfaceParams.height != viewHeight) {
            touchTracker.reset();
            surfaceParams.width = viewWidth;
            surfaceParams.height = viewHeight;
            displaySurface.setLayoutParams(surfaceParams);
        }
    }

    public final void attachDisplaySurface() {
        StatusRecord activeSession = RuntimeManager.getInstance(this).activeLaunch;
        // The surface is attached only when it exists, a launch is active, and the activity is
        // resumed and focused. Otherwise the bridge is told to deactivate for the last attached
        // guest.
        if (surfaceReady && activeSession != null && resumed && windowFocused) {
            DisplayBridge.attachSurface(this,
                    displaySurface.getHolder()
                    .getSurface(),
                    activeSession.timestamp);
            attachedGuestId = activeSession.timestamp;
        }
        else {
            DisplayBridge.deactivate(this, attachedGuestId);
        }
    }

    // Picks the furthest boot stage reached by the seen process names.
    public final String currentBootStageText() {
        // Taking the maximum makes the order of names irrelevant; an empty list stays at stage 0,
        // the environment text.
        int stage = 0;
        for (Object item : bootProcessNames) {
            String name = (String) item;
            if (name.contains(StringDecoder.decode(new byte[] {}, ""))) {
                stage = Math.max(stage, 4);
            }
            else if (name.contains(StringDecoder.decode(new byte[] {}, ""))) {
                stage = Math.max(stage, 2);
            }
            else if (name.contains(StringDecoder.decode(new byte[] {}, "")) || name.contains(StringDecoder.decode(new byte[] {}, ""))) {
                stage = Math.max(stage, 1);
            }
        }
        // The stage index picks from these five strings in order, 0 through 4.
        String[] strings = new String[] {
            AppResources.sAppContext.getString(R.string.boot_stage_environment, new Object[0]),
            AppResources.sAppContext.getString(R.string.boot_core, new Object[0]),
            AppResources.sAppContext.getString(R.string.boot_services, new Object[0]),
            AppResources.sAppContext.getString(R.string.boot_interface, new Object[0]),
            AppResources.sAppContext.getString(R.string.boot_desktop, new Object[0])
        };
        return strings[stage];
    }

    @Override
    public final void onMessageReceived(JSONObject msg) {
        // The message's string field selects the action; any value not listed only refreshes the
        // boot state.
        String msgStr = msg.optString(StringDecoder.decode(new byte[] {}, ""));
        if (msgStr.equals(StringDecoder.decode(new byte[] {}, ""))) {
            // The home request is not sent here; refreshBootState sends it once the display is
            // ready, resumed and focused.
            homePending = true;
            refreshBootState();
        }
        else if (msgStr.equals(StringDecoder.decode(new byte[] {}, ""))) {
            openMainActivity(null);
        }
        else if (msgStr.equals(StringDecoder.decode(new byte[] {}, ""))) {
            stopGuestService();
        }
        else if (msgStr.equals(StringDecoder.decode(new byte[] {}, ""))) {
            openMainActivity(StringDecoder.decode(new byte[] {}, ""));
        }
        else {
            refreshBootState();
        }
    }

    public final void stopGuestService() {
        // Sends an action intent through DalbelixService's start helper, then leaves for the main
        // screen.
        DalbelixService.start(this, new Intent(this, DalbelixService.class).setAction(StringDecoder.decode(new byte[] {}, "")));
        openMainActivity(null);
    }

    @Override
    public final void onDisplayStatusChanged(String statusText, boolean buildUpdated) {
        // The new text shows as the stage text until the runtime process is alive.
        waitingText = statusText;
        refreshBootState();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayActivity contextRef = this;
        // The three helpers are built before the lifecycle starts; onResume uses them for audio,
        // camera and location.
        audioController = new ServiceStarter(contextRef, new RequestContract((byte) 15));
        cameraBridgeController = new ToggleController(contextRef, new RequestContract((byte) 15));
        locationController = new PermissionRequester(contextRef, new RequestContract((byte) 15));
        // Volume keys in this activity adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (getSupportActionBar() != null) {
            ActionBar activityState = getSupportActionBar();
            if (activityState.isShowing()) {
                activityState.hide();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams windowAttributes = getWindow().getAttributes();
            // Before Android R the short-edges cutout mode is used; from R on, always, so the
            // window may draw into the cutout on every edge.
            DialogParams.applyCutoutMode(windowAttributes, Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
            getWindow().setAttributes(windowAttributes);
        }
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The window draws edge to edge, and the insets arrive through the listener set on
            // rootLayout below.
            WindowCompat.setDecorFitsSystemWindows(window, false);
        }
        else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_display);
        rootLayout = findViewById(R.id.display_root);
        displaySurface = findViewById(R.id.vm_display);
        updateUi = new UpdateUi(contextRef, new TaskDispatcher(touchTracker,
                    (byte) 6));
        // The surface buffer uses 32-bit RGBA.
        displaySurface.getHolder()
            .setFormat(PixelFormat.RGBA_8888);
        displaySurface.setOnTouchListener(new TouchListener(contextRef,
                (byte) 0));
        displaySurface.setContentDescription(AppResources.sAppContext.getString(R.string.desktop_description, new Object[0]));
        ((FrameLayout.LayoutParams) displaySurface.getLayoutParams()).gravity = Gravity.CENTER;
        loadingOverlay = findViewById(R.id.loading_overlay);
        loadingStageText = findViewById(R.id.loading_stage);
        // A recreated activity restores readiness when the bridge's session and pending token both
        // still match the active launch, so the overlay is not shown again.
        StatusRecord currentActivated = RuntimeManager.getInstance(DisplayActivity.this)
            .activeLaunch;
        boolean currentReady = false;
        if (currentActivated != null) {
            long token = currentActivated.timestamp;
            synchronized (DisplayBridge.stateLock) {
                currentReady = token != 0 && token == DisplayBridge.sessionId && token == DisplayBridge.pendingToken;
            }
            if (currentReady) {
                readyGuestId = currentActivated.timestamp;
            }
        }
        loadingOverlay.setVisibility(readyGuestId == 0 ? View.VISIBLE : View.GONE);
        // The intent's id is checked against the repository; without an id the selected VM is
        // used. If nothing is found, appId becomes null and refreshBootState sends the user back
        // to the main screen.
        this.appId = getIntent().getStringExtra(StringDecoder.decode(new byte[] {}, ""));
        VmRepository store = VmRepository.getInstance(contextRef);
        String appId = this.appId;
        DeviceProfile target = appId == null ? store.getSelectedVm() : store.getVm(appId);
        this.appId = target == null ? null : target.userId;
        secondaryAppId = getIntent().getStringExtra(StringDecoder.decode(new byte[] {}, ""));
        homePending = getIntent().getBooleanExtra(StringDecoder.decode(new byte[] {}, ""), false);
        findViewById(R.id.loading_stop).setOnClickListener(new SettingsActionClickListener(contextRef,
                (byte) 1));
        DispatchTask rootInsets = new DispatchTask(DisplayActivity.this,
                (byte) 1);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, rootInsets);
        rootLayout.addOnLayoutChangeListener(new LayoutChangeListener(DisplayActivity.this,
                (byte) 1));
        displaySurface.getHolder()
            .addCallback(new SurfaceCallback(DisplayActivity.this));
        getOnBackPressedDispatcher().addCallback(DisplayActivity.this, new ActivityBackCallback(DisplayActivity.this,
                (byte) 0));
        // The orientation is requested at creation so the first layout already has the locked
        // orientation.
        applyRequestedOrientation();
    }

    @Override
    public final void onDestroy() {
        HostBrightnessManager.assertMainThread();
        BrightnessSession brightnessSession = HostBrightnessManager.activeSession;
        // Brightness is restored and the session cleared only when the session belongs to this
        // activity; the original value is reapplied only if the session was applied.
        if (brightnessSession != null && brightnessSession.activityRef.get() == this) {
            BrightnessSession currentSession = HostBrightnessManager.activeSession;
            if (currentSession != null && currentSession.applied) {
                HostBrightnessManager.applyBrightness(currentSession,
                        currentSession.originalBrightness,
                        false);
            }
            HostBrightnessManager.activeSession = null;
        }
        DisplayBridge.detachActivity(attachedGuestId, this);
        // shutdownNow drops queued tasks and interrupts the running one, since the activity is
        // going away.
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // The sequence bump precedes the rest of the teardown. resumed is cleared before the
        // clipboard and brightness helpers are updated, so they see the paused state.
        eventSequence++;
        applySensorOrientation(false);
        HostLocationManager.setClient(locationController, false);
        resumed = false;
        HostClipboardManager.updateSessionState(false, windowFocused);
        HostBrightnessManager.requestSession(this, appId, false, windowFocused);
        touchTracker.reset();
        DisplayBridge.deactivate(this, attachedGuestId);
        // Removing refreshTask keeps it from running while paused; onResume posts it again.
        mainHandler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        Window window = getWindow();
        WindowInsetsControllerCompat statusBar = WindowCompat.getInsetsController(window, rootLayout);
        // The system bars are hidden, and a swipe shows them only briefly.
        statusBar.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        statusBar.hide(WindowInsetsCompat.Type.systemBars());
        attachDisplaySurface();
        mainHandler.post(refreshTask);
        HostClipboardManager.updateSessionState(resumed, windowFocused);
        HostBrightnessManager.requestSession(this, appId, resumed, windowFocused);
        ServiceStarter audio = audioController;
        // The audio service starts only when record permission is already granted.
        if (HostAudioManager.hasRecordPermission((HostActivity) audio.host)) {
            audio.startService();
        }
        HostCameraManager.startDalbelixService(cameraBridgeController.store);
        HostLocationManager.setClient(locationController, true);
        applySensorOrientation(true);
    }

    @Override
    public final void onStart() {
        super.onStart();
        RuntimeManager runtime = RuntimeManager.getInstance(this);
        // addIfAbsent keeps repeated starts from registering this activity twice; onStop removes
        // it.
        runtime.listeners.addIfAbsent(this);
        runtime.scheduleUpdate();
        GuestControl.listeners.add(this);
        HostCameraManager.trackActivity(this, this, true);
    }

    @Override
    public final void onStop() {
        HostCameraManager.trackActivity(this, this, false);
        RuntimeManager.getInstance(this).listeners.remove(this);
        GuestControl.listeners.remove(this);
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        HostClipboardManager.updateSessionState(resumed, hasFocus);
        HostBrightnessManager.requestSession(this, appId, resumed, windowFocused);
        // Losing focus invalidates pending work through the sequence number and drops any gesture
        // in progress.
        if (!hasFocus) {
            eventSequence++;
            touchTracker.reset();
        }
        else {
            Window window = getWindow();
            WindowInsetsControllerCompat statusBar = WindowCompat.getInsetsController(window, rootLayout);
            statusBar.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            statusBar.hide(WindowInsetsCompat.Type.systemBars());
            // Sensors are switched on only when focus returns while resumed.
            if (resumed) {
                applySensorOrientation(true);
            }
        }
        // attachDisplaySurface attaches or deactivates, depending on the new focus state.
        attachDisplaySurface();
    }

}
