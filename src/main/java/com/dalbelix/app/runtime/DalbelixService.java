/*
 * Runs the VM runtime that RuntimeManager controls as a foreground service and keeps the host
 * microphone and camera in step with it. start either hands the action that leads to stopRuntime
 * straight to RuntimeManager or launches the service. onStartCommand then does one of three
 * things: it stops the runtime, refreshes a running instance, or reads the selected profile. When
 * it reads the profile, it enters the foreground with whatever microphone and camera types are
 * granted, passes that outcome to HostAudioManager and HostCameraManager, and then boots or starts
 * the runtime. As a registered StateListener, the service leaves the foreground and stops itself
 * once the runtime is neither busy nor alive.
 */
package com.dalbelix.app.runtime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.hardware.audio.HostAudioManager;
import com.dalbelix.app.hardware.camera.HostCameraManager;
import com.dalbelix.app.x86_64.R;

import unnamed.AppResources;
import unnamed.DeviceProfile;
import unnamed.DocumentsHelper;
import unnamed.ErrorCodeException;
import unnamed.FileOperationTask;
import unnamed.FeatureFlags;
import unnamed.ForegroundCompat;
import unnamed.HostActivity;
import unnamed.RuntimeManager;
import unnamed.StateListener;
import unnamed.StopListener;
import unnamed.StringDecoder;
import unnamed.VmRepository;

public final class DalbelixService extends Service implements StateListener {
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Returns false only when startForegroundService throws. The action matched first is routed to
     * stopRuntime with no callback, so it never launches the service.
     */
    public static boolean start(HostActivity activity, Intent intent) {
        RuntimeManager runtimeManager = RuntimeManager.getInstance(activity);
        if (StringDecoder.decode(new byte[]{}, "").equals(intent.getAction())) {
            runtimeManager.stopRuntime(null);
            return true;
        }
        try {
            activity.startForegroundService(intent);
            return true;
        } catch (RuntimeException e) {
            // The failure is logged against the action and shown as a long toast, so the caller
            // learns that no service instance exists for this request.
            runtimeManager.logFailure(intent.getAction(), e);
            Toast.makeText(activity, AppResources.sAppContext.getString(R.string.runtime_service_unavailable, new Object[0]), Toast.LENGTH_LONG)
                    .show();
            return false;
        }
    }

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        // The service is only started and never bound, so any bind request gets no binder.
        return null;
    }

    @Override // android.app.Service
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        RuntimeManager runtimeManagerInstance = RuntimeManager.getInstance(this);
        // The notification is reposted only while the runtime is alive or busy, so its string
        // resources follow the new configuration without bringing back a notification for an idle
        // runtime.
        if (runtimeManagerInstance.isProcessAlive() || runtimeManagerInstance.busy) {
            try {
                Notification notificationBuild = buildNotification();
                // Id 1 matches the id that the pre-API-29 startForeground path uses. A failure
                // here is only logged, and scheduleUpdate still runs.
                getSystemService(NotificationManager.class).notify(1, notificationBuild);
            } catch (RuntimeException e) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
            }
        }
        runtimeManagerInstance.scheduleUpdate();
    }

    public final Notification buildNotification() {
        // createNotificationChannel with an id that already exists updates that channel instead of
        // adding another, so calling this on every build is harmless. Low importance keeps the
        // notification silent.
        NotificationChannel notificationChannel = new NotificationChannel(StringDecoder.decode(new byte[]{}, ""), AppResources.sAppContext.getString(R.string.runtime_channel, new Object[0]), NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        // The immutable PendingIntent reopens MainActivity when the ongoing notification is
        // tapped.
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, StringDecoder.decode(new byte[]{}, "")).setSmallIcon(R.drawable.ic_notification).setContentTitle(AppResources.sAppContext.getString(R.string.app_name, new Object[0])).setContentText(AppResources.sAppContext.getString(R.string.runtime_notification, new Object[0])).setContentIntent(activity).setOngoing(true);
        return builder.build();
    }

    public final void startForegroundCompat(Notification notification, int types) {
        // API 30 and later gets the requested types through ForegroundCompat.startWithType. API 29
        // uses ForegroundCompat.start, which is not given the types. Older releases fall back to
        // startForeground with id 1.
        if (Build.VERSION.SDK_INT >= 30) {
            ForegroundCompat.startWithType(this, notification, types);
        } else if (Build.VERSION.SDK_INT >= 29) {
            ForegroundCompat.start(this, notification);
        } else {
            startForeground(1, notification);
        }
    }

    @Override // unnamed.StateListener
    public final void onRunningStateChanged(String status, boolean busy) {
        // busy keeps the service in the foreground even while no runtime process is alive. Only
        // when neither flag holds is the notification removed and the service stopped.
        if (!busy && !RuntimeManager.getInstance(this).isProcessAlive()) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        RuntimeManager runtimeManager = RuntimeManager.getInstance(this);
        String action;
        // A null intent is given a fixed decoded action in place of one read from an intent.
        if (intent == null) {
            action = StringDecoder.decode(new byte[]{}, "");
        } else {
            action = intent.getAction();
        }
        if (StringDecoder.decode(new byte[]{}, "").equals(action)) {
            // With nothing running, only this start request is ended. stopSelfResult(startId) has
            // no effect if a newer start has arrived since.
            if (!runtimeManager.isProcessAlive() && !runtimeManager.busy) {
                stopSelfResult(startId);
                return START_NOT_STICKY;
            }
            // Otherwise stopRuntime receives a StopListener built from this service and startId.
            runtimeManager.stopRuntime(new StopListener(this, startId, (byte) 1));
            return START_NOT_STICKY;
        }
        // These actions only refresh a running instance and never start one.
        boolean updateOnly = StringDecoder.decode(new byte[]{}, "").equals(action)
                || StringDecoder.decode(new byte[]{}, "").equals(action);
        // A refresh action that arrives with no live or busy runtime turns recording and camera
        // access off and ends this request instead of starting anything.
        if (updateOnly && !runtimeManager.isProcessAlive() && !runtimeManager.busy) {
            HostAudioManager.setRecordingWanted(false);
            HostCameraManager.enabled = false;
            HostCameraManager hostCameraManager = HostCameraManager.instance;
            if (hostCameraManager != null) {
                hostCameraManager.updateAllowed();
            }
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        VmRepository vmRepository = VmRepository.getInstance(this);
        String vmOrder = intent.getStringExtra(StringDecoder.decode(new byte[]{}, ""));
        DeviceProfile profile;
        Notification notification;
        int serviceType;
        boolean audioEnabled;
        boolean cameraEnabled;
        try {
            // For three of the actions, a supplied order extra is saved before getSelectedVm reads
            // the selected profile.
            if ((StringDecoder.decode(new byte[]{}, "").equals(action)
                    || StringDecoder.decode(new byte[]{}, "").equals(action)
                    || StringDecoder.decode(new byte[]{}, "").equals(action)) && vmOrder != null) {
                vmRepository.saveVmOrder(vmOrder);
            }
            profile = vmRepository.getSelectedVm();
            if (profile == null) {
                stopSelfResult(startId);
                return START_NOT_STICKY;
            }
            // The mask is written only when no process is alive, so a running runtime keeps its
            // flags. For example, enabledMask 0x25 becomes 0x05.
            if (!runtimeManager.isProcessAlive()) {
                // Only the low five feature bits come from the profile.
                FeatureFlags.mask = profile.enabledMask & 0x1f;
            }
            notification = buildNotification();
            // Special use plus media playback on API 34 and later, media playback before.
            if (Build.VERSION.SDK_INT >= 34) {
                serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            } else {
                serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            }
            try {
                // Feature bit 0 and the record permission must both hold. A RuntimeException from
                // either check counts as audio disabled.
                audioEnabled = FeatureFlags.isEnabled(0) && HostAudioManager.hasRecordPermission(this);
            } catch (RuntimeException audioError) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), audioError);
                audioEnabled = false;
            }
            cameraEnabled = HostCameraManager.canOpenCamera(this);
            // 128 is the microphone type and 64 the camera type; drop them one by one when refused.
            try {
                // On API 34 with both devices granted, the first attempt requests microphone,
                // camera, special use and media playback together. Any SecurityException drops the
                // camera first and then the microphone. If the last attempt throws, the outer
                // catch handles it.
                startForegroundCompat(notification, (audioEnabled ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0) | serviceType | (cameraEnabled ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0));
            } catch (SecurityException cameraRefused) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), cameraRefused);
                try {
                    startForegroundCompat(notification, serviceType | (audioEnabled ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0));
                    cameraEnabled = false;
                } catch (SecurityException microphoneRefused) {
                    Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), microphoneRefused);
                    startForegroundCompat(notification, serviceType);
                    cameraEnabled = false;
                    audioEnabled = false;
                }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException in setup, including a refused final foreground start, turns
            // both devices off and logs the failure. The request is ended only when no runtime is
            // live or busy.
            HostAudioManager.setRecordingWanted(false);
            HostCameraManager.enabled = false;
            HostCameraManager hostCameraManager = HostCameraManager.instance;
            if (hostCameraManager != null) {
                hostCameraManager.updateAllowed();
            }
            runtimeManager.logFailure(action, e);
            if (!runtimeManager.isProcessAlive() && !runtimeManager.busy) {
                stopSelfResult(startId);
            }
            return START_NOT_STICKY;
        }
        // The device flags are published only after the foreground types are settled, so recording
        // and camera access match what the foreground start actually covered.
        HostAudioManager.setRecordingWanted(audioEnabled);
        HostCameraManager.enabled = cameraEnabled;
        HostCameraManager hostCameraManager = HostCameraManager.instance;
        if (hostCameraManager != null) {
            hostCameraManager.updateAllowed();
        }
        // break dispatch skips the boot but still reaches listener registration and
        // scheduleUpdate.
        dispatch:
        if (StringDecoder.decode(new byte[]{}, "").equals(action)) {
            String vmId = profile.userId;
            String bootMode = intent.getStringExtra(StringDecoder.decode(new byte[]{}, ""));
            String preparationToken = intent.getStringExtra(StringDecoder.decode(new byte[]{}, ""));
            // Holding the manager's monitor makes the busy check and busy = true one step for all
            // code that synchronizes on the same object.
            synchronized (runtimeManager) {
                // Java precedence reads this as busy, or else alive and not the one boot mode that
                // may replace a live process. A busy manager is always rejected.
                if (runtimeManager.busy || runtimeManager.isProcessAlive()
                        && !StringDecoder.decode(new byte[]{}, "").equals(bootMode)) {
                    throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""));
                }
                // The repository is taken from the manager's appContext, and the target is looked
                // up again by the selected profile's userId. An id with no match throws.
                VmRepository managerRepository = VmRepository.getInstance(runtimeManager.appContext);
                DeviceProfile target = managerRepository.getVm(vmId);
                if (target == null) {
                    throw new IllegalArgumentException(StringDecoder.decode(new byte[]{}, ""));
                }
                // The shared lock is only probed here; the boot task takes it for real.
                try {
                    DocumentsHelper.acquireSharedLease(vmId).close();
                } catch (ErrorCodeException e) {
                    // An ErrorCodeException while probing means the lease cannot be taken. The
                    // status shows the shared-in-use message, and nothing is booted.
                    runtimeManager.setStatus(R.string.shared_in_use, false);
                    break dispatch;
                }
                // wasAlive is read before busy is set. The new generation tags the
                // FileOperationTask and the optional repair preparation with this launch.
                boolean wasAlive = runtimeManager.isProcessAlive();
                runtimeManager.busy = true;
                long generation = runtimeManager.generation.incrementAndGet();
                runtimeManager.statusMessage = null;
                if (StringDecoder.decode(new byte[]{}, "").equals(bootMode)) {
                    runtimeManager.prepareLaunch(target, generation, R.string.preparation_repair_title, false);
                }
                // When a live process is being replaced, the status first shows the stopping
                // message. The executor task receives every value it needs because it runs after
                // this lock is released.
                if (wasAlive) {
                    runtimeManager.setStatus(R.string.runtime_stopping, true);
                }
                runtimeManager.executor.execute(new FileOperationTask(runtimeManager, vmId, generation, wasAlive, target,
                        bootMode, managerRepository, preparationToken));
                runtimeManager.scheduleUpdate();
            }
        } else if (!updateOnly) {
            String vmId = profile.userId;
            // Any action other than the boot and refresh ones starts the runtime directly, with a
            // flag that is true only for one of those actions.
            boolean alternateStart = StringDecoder.decode(new byte[]{}, "").equals(action);
            synchronized (runtimeManager) {
                runtimeManager.startRuntime(vmId, alternateStart, false);
            }
        }
        // addIfAbsent registers this service once, however many commands arrive.
        runtimeManager.listeners.addIfAbsent(this);
        runtimeManager.scheduleUpdate();
        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    public final void onDestroy() {
        // The service unregisters before shutting down, so state callbacks stop reaching it. Then
        // camera access and recording wanted are switched off.
        RuntimeManager.getInstance(this).listeners.remove(this);
        HostCameraManager.enabled = false;
        HostCameraManager hostCameraManager = HostCameraManager.instance;
        if (hostCameraManager != null) {
            hostCameraManager.updateAllowed();
        }
        HostAudioManager.setRecordingWanted(false);
        super.onDestroy();
    }

    static {
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
    }
}
