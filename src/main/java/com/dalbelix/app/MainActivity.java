/*
 * The app's main screen. It shows one page at a time inside a frame and swaps that page on each
 * navigation, keeping a back stack of bundles that hold a route, a VM id and the page's saved
 * state. It also passes user actions (starting a VM, opening the display, installing a package,
 * requesting permissions) to the runtime service and to helper objects. While the activity is
 * started it receives runtime and guest messages, and each one refreshes the page, advances the
 * capability guide and tries a deferred display launch. onCreate must build the permission
 * helpers, the guide controller, the launchers and the navigation view before its first
 * navigateTo, because navigation and the lifecycle hooks read them. The route, the selected VM,
 * the pending values and the back stack survive recreation through onSaveInstanceState and
 * onCreate.
 */
package com.dalbelix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.OperationCanceledException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.dalbelix.app.apps.GuestControl;
import com.dalbelix.app.hardware.audio.HostAudioManager;
import com.dalbelix.app.hardware.camera.HostCameraManager;
import com.dalbelix.app.hardware.location.HostLocationManager;
import com.dalbelix.app.runtime.DalbelixService;
import com.dalbelix.app.update.UpdateUi;
import com.dalbelix.app.x86_64.R;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.BackgroundTask;
import unnamed.ErrorCodeException;
import unnamed.DeviceProfile;
import unnamed.InstallException;
import unnamed.LaunchState;
import unnamed.VmStartCallback;
import unnamed.StateListener;
import unnamed.VmRepository;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import unnamed.AlertDialogBuilder;
import unnamed.InstallResult;
import unnamed.DiagnosticsPage;
import unnamed.UriResultHandler;
import unnamed.SettingsPanel;
import unnamed.ToggleController;
import unnamed.ZipExportTask;
import unnamed.CapabilityGuideController;
import unnamed.ActivityState;
import unnamed.PackageScanViewModel;
import unnamed.ResourceException;
import unnamed.SettingsLauncherListener;
import unnamed.PermissionTogglesPanel;
import unnamed.PrivacyView;
import unnamed.PageLoadTask;
import com.google.android.material.navigation.NavigationBarView;
import unnamed.PermissionRequester;
import unnamed.StringDecoder;
import unnamed.OpenSettingsClickListener;
import unnamed.Page;
import unnamed.MessageListener;
import unnamed.VmEditorFragment;
import unnamed.ActionDialog;
import unnamed.DialogParams;
import unnamed.VmListPage;
import unnamed.EnvironmentPage;
import unnamed.ActivityBackCallback;
import unnamed.ProcessObserver;
import unnamed.CapabilityChecker;
import unnamed.ServiceStarter;
import unnamed.ContractFactory;
import unnamed.DialogCancelListener;
import unnamed.ErrorReporter;
import unnamed.HostStepTask;
import unnamed.AppInitializer;
import unnamed.MainActivityTask;
import unnamed.RuntimeManager;
import unnamed.ProgressCallback;
import unnamed.SharedFilesPresenter;
import unnamed.AppLaunchTask;
import unnamed.SettingsClickListener;
import unnamed.HostActivity;
import unnamed.AppResources;
import unnamed.QuickLaunchPanel;
import unnamed.TaskResultCallback;
import unnamed.PickerClickListener;
import unnamed.ChoiceDialogDismissListener;

/**
 * Receives runtime state changes through onAppStateChanged and guest messages through
 * onMessageReceived. Both registrations exist only between onStart and onStop, so neither callback
 * runs while the activity is stopped.
 */
public final class MainActivity extends HostActivity implements StateListener, MessageListener {
    /**
     * The executor has one worker thread and a queue of 32 slots. With one task running and 32
     * waiting, the next execute throws RejectedExecutionException, which runInBackground turns
     * into a toast. The same happens after onDestroy has called shutdownNow.
     */
    public final ThreadPoolExecutor backgroundExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue(32));
    /**
     * Each entry is a Bundle holding a route, a VM id and a nested page-state bundle. navigateTo
     * pushes entries at the tail and handleBack pops from the tail, so the deque behaves as a
     * stack. onSaveInstanceState writes it out as a list in this order, and onCreate reads it back
     * the same way.
     */
    public final ArrayDeque backStack = new ArrayDeque();
    /**
     * Set by showInstallChoice, which returns early while it is non-null, so only one install
     * choice dialog opens at a time. onDestroy dismisses it and sets it to null.
     */
    public ActionDialog installChoiceDialog;
    /**
     * onDestroy dismisses this dialog and startupDialog and clears both, so neither window
     * outlives the activity.
     */
    public ActionDialog pendingDialog;
    public ActionDialog startupDialog;
    /**
     * The page whose view currently fills navHostContainer. Only navigateTo replaces it, and it
     * closes the old page first. onDestroy also closes it. Many callbacks check it for null
     * because it stays null until the first navigateTo in onCreate.
     */
    public Page currentPage;
    public CapabilityGuideController guideController;
    public FrameLayout navHostContainer;
    /**
     * Either the navigation rail or the bottom bar. onCreate picks one once, using the 600dp width
     * threshold, and navigateTo checks its menu items for the two root routes.
     */
    public NavigationBarView navigationView;
    public PackageScanViewModel installViewModel;
    public ActivityState sessionViewModel;
    /**
     * The microphone, camera and location helpers (this field, cameraPermission and
     * locationPermission) are created in onCreate. requestPermission selects them with codes 0, 1
     * and 2, and onResume and onPause start or attach them.
     */
    public ServiceStarter microphonePermission;
    /**
     * The VM that VM-specific pages are built for. navigateTo and onCreate reset it to the
     * repository's selected VM whenever the repository no longer holds it.
     */
    public String currentAppId;
    /**
     * pendingAppId and pendingExtra describe a display launch that waits for the runtime to reach
     * a later generation. launchPendingDisplay consumes or drops them. resetToHome, startVm and a
     * failed service start also clear them, and all three values survive recreation.
     */
    public String pendingAppId;
    public String pendingAppName;
    public String pendingArgument;
    public String pendingExtra;
    /**
     * showInstallChoice stores the app id here when it opens the install choice dialog. The value
     * is saved and restored with the instance state.
     */
    public String pendingInstallFile;
    public String pendingPath;
    public String pendingTarget;
    /**
     * handleSharedFiles does nothing while this key is null. The name that goes with it starts as
     * an empty string and is restored with an empty-string default.
     */
    public String sharedIdentityKey;
    public String sharedIdentityName = "";
    public PermissionRequester locationPermission;
    public UpdateUi updateUi;
    public ToggleController cameraPermission;
    /**
     * launchPendingDisplay compares this value with the runtime generation. A launch is due when
     * the generation is exactly one higher.
     */
    public long pendingRequestId;
    public ActivityResultLauncher primaryPickerLauncher;
    public ActivityResultLauncher exportDocumentLauncher;
    public ActivityResultLauncher secondaryMimePickerLauncher;
    public ActivityResultLauncher primaryMimePickerLauncher;
    public ActivityResultLauncher diagnosticsDocumentLauncher;
    /**
     * True only while handleBack replays a popped entry, so that navigateTo does not push the page
     * being left back onto the stack it was just taken from.
     */
    public boolean restoringState;
    /**
     * The route of the page now shown. navigateTo overwrites it with the fallback route when the
     * destination matches no page case, so saved state and back stack entries record the page that
     * was actually shown.
     */
    public String currentRoute = StringDecoder.decode(new byte[]{}, "");
    public ActivityResultLauncher exportFolderLauncher;
    /**
     * True between onStart and onStop. checkPendingPreparation and launchPendingDisplay do nothing
     * while it is false, so results that arrive in the background wait for onResume.
     */
    public boolean started;
    public ActivityResultLauncher secondaryPickerLauncher;

    /**
     * Builds the user-facing text for an exception by checking its type in order: error-code
     * exceptions, install exceptions, resource exceptions, and finally any other exception, which
     * is matched on substrings of its message. Only the last group can end up in the log.
     */
    public static String describeError(Exception exception) {
        if (exception instanceof ErrorCodeException) {
            // The exception's code is used directly as a string resource id.
            return AppResources.sAppContext.getString(((ErrorCodeException) exception).code);
        }

        if (exception instanceof InstallException) {
            InstallException installException = (InstallException) exception;
            String kind = installException.kind;
            // Holds the string resource for the install kind. A kind whose hash matches no case,
            // or matches a case but fails the equals check, ends up with install_error_unknown.
            int resource;
            // The kind is matched by its hash first and then confirmed by equality.
            switch (kind.hashCode()) {
                case -1985053029:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_versions : R.string.install_error_unknown;
                    break;

                case -1907335450:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_installer_permission : R.string.install_error_unknown;
                    break;

                case -1542869117:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_device_type : R.string.install_error_unknown;
                    break;

                case -1335157162:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_device : R.string.install_error_unknown;
                    break;

                case -1289358244:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_exists : R.string.install_error_unknown;
                    break;

                case -1177318867:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_account : R.string.install_error_unknown;
                    break;

                case -807062458:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_package : R.string.install_error_unknown;
                    break;

                case -775651618:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_connection : R.string.install_error_unknown;
                    break;

                case -580047918:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_conflict : R.string.install_error_unknown;
                    break;

                case -15964427:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_unsigned : R.string.install_error_unknown;
                    break;

                case 3035641:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_busy : R.string.install_error_unknown;
                    break;

                case 3496342:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_read : R.string.install_error_unknown;
                    break;

                case 109637894:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_space : R.string.install_error_unknown;
                    break;

                case 351608024:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_version : R.string.install_error_unknown;
                    break;

                case 1073584312:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_signature : R.string.install_error_unknown;
                    break;

                case 1116665460:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_system_permissions : R.string.install_error_unknown;
                    break;

                case 1133704324:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_permissions : R.string.install_error_unknown;
                    break;

                case 1167850136:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_app_type : R.string.install_error_unknown;
                    break;

                case 1227433863:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_modules : R.string.install_error_unknown;
                    break;

                case 1785887974:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_code_signature : R.string.install_error_unknown;
                    break;

                case 2088273157:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_signing : R.string.install_error_unknown;
                    break;

                case 2142387396:
                    resource = kind.equals(StringDecoder.decode(new byte[]{}, ""))
                            ? R.string.install_error_component_config : R.string.install_error_unknown;
                    break;

                default:
                    resource = R.string.install_error_unknown;
                    break;
            }
            // This base message is then extended with up to four parts: the exception message,
            // extra detail, the code and the inner code. Each part is joined with the same
            // separator.
            String message = AppResources.sAppContext.getString(resource, new Object[0]);
            String detail = installException.message;
            // An empty message adds nothing, so a bare kind yields only its resource text.
            if (!detail.isEmpty()) {
                message = message + StringDecoder.decode(new byte[]{}, "") + detail;
            }
            // The extra detail is appended only when the kind fell back to the unknown text.
            if (resource == R.string.install_error_unknown && !installException.detail.isEmpty()) {
                message = message + StringDecoder.decode(new byte[]{}, "") + AppResources.sAppContext.getString(R.string.install_error_detail, new Object[]{installException.detail});
            }
            // A code of zero counts as absent. For example, code 0 with innerCode 5 appends only
            // the inner-code line, and code 3 with innerCode 0 appends only the code line.
            if (installException.code != 0) {
                message = message + StringDecoder.decode(new byte[]{}, "") + AppResources.sAppContext.getString(R.string.install_error_code, new Object[]{Integer.valueOf(installException.code)});
            }
            if (installException.innerCode != 0) {
                return message + StringDecoder.decode(new byte[]{}, "") + AppResources.sAppContext.getString(R.string.install_error_inner_code, new Object[]{Integer.valueOf(installException.innerCode)});
            }
            return message;
        } else if (exception instanceof ResourceException) {
            // The exception carries its own resource id and format arguments, which are passed
            // straight to getString.
            return AppResources.sAppContext.getString(((ResourceException) exception).resId, ((ResourceException) exception).formatArgs);
        } else {
            // getMessage may return null. Both substring checks then fail and the exception is
            // logged below.
            String message2 = exception.getMessage();
            if (message2 != null && message2.contains(StringDecoder.decode(new byte[]{}, ""))) {
                return AppResources.sAppContext.getString(R.string.start_first, new Object[0]);
            }
            if (message2 != null && (message2.contains(StringDecoder.decode(new byte[]{}, ""))
                    || message2.contains(StringDecoder.decode(new byte[]{}, "")))) {
                return AppResources.sAppContext.getString(R.string.control_unavailable_help, new Object[0]);
            }
            // Only exceptions that none of the checks above recognise reach this log call. They
            // all get the same generic help text.
            Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), exception);
            return AppResources.sAppContext.getString(R.string.operation_failed_help, new Object[0]);
        }
    }

    /**
     * Lists the four routes that need an existing VM. navigateTo and onCreate replace these routes
     * with the fallback route when no VM is found for them.
     */
    public static boolean isTopLevelRoute(String route) {
        return route.equals(StringDecoder.decode(new byte[]{}, ""))
                || route.equals(StringDecoder.decode(new byte[]{}, ""))
                || route.equals(StringDecoder.decode(new byte[]{}, ""))
                || route.equals(StringDecoder.decode(new byte[]{}, ""));
    }

    /**
     * Clears the capability guide and any deferred display launch, then sends a service action
     * without a VM id. Like other sendServiceAction calls, this can be preempted by an available
     * update.
     */
    public final void resetToHome() {
        guideController.reset();
        pendingExtra = null;
        pendingAppId = null;
        sendServiceAction(StringDecoder.decode(new byte[]{}, ""), null);
    }

    /**
     * A null intent is ignored. A VM id extra opens a page for that VM only if the repository
     * still holds the VM.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String appId = intent.getStringExtra(StringDecoder.decode(new byte[]{}, ""));
        if (appId != null && VmRepository.getInstance(this).getVm(appId) != null) {
            navigateTo(StringDecoder.decode(new byte[]{}, ""), appId);
        }
        // Removing the extra before showing the dialog keeps a later pass over the same intent
        // from opening it again. This branch checks only that the id is non-null, not that the VM
        // exists.
        if (StringDecoder.decode(new byte[]{}, "")
                .equals(intent.getStringExtra(StringDecoder.decode(new byte[]{}, ""))) && appId != null) {
            intent.removeExtra(StringDecoder.decode(new byte[]{}, ""));
            showInstallChoice(appId);
        }
    }

    /**
     * Acts only when the VM editor is showing. If its permission panel focuses on this request
     * code, the focus and the dirty flag are cleared. The enabled bit is set only if the
     * capability now reports as active. The panel is refreshed whether or not the code matched.
     */
    public final void handleCompletion(int requestCode) {
        Page page = currentPage;
        if (page instanceof VmEditorFragment) {
            PermissionTogglesPanel panel = ((VmEditorFragment) page).permissionPanel;
            if (panel.focusedIndex == requestCode) {
                CapabilityChecker checker = CapabilityChecker.fromContext(panel.activity);
                int index = panel.focusedIndex;
                // A request code of -1 would match an unfocused panel. This check keeps that case
                // from clearing anything.
                if (index >= 0) {
                    panel.focusedIndex = -1;
                    panel.dirty = false;
                    if (checker.isActive(index)) {
                        panel.state.setEnabledBit(index, true);
                    }
                }
            }
            panel.refresh();
        }
    }

    /**
     * Opens a dialog with a file option (isFolder false) and a folder option (true), both bound to
     * the same dialog. The field is set before show, so an immediate second call returns early.
     */
    public final void showInstallChoice(String appId) {
        if (installChoiceDialog != null) {
            return;
        }
        pendingInstallFile = appId;
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_install_choice, null);
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.params.view = dialogView;
        builder.setNegativeButton(R.string.cancel, null);
        ActionDialog dialog = builder.create();
        addOption(dialogView, R.id.install_file_option, R.drawable.ic_share_package, R.string.package_choose_file, dialog, false);
        addOption(dialogView, R.id.install_folder_option, R.drawable.ic_action_folder, R.string.package_choose_folder, dialog, true);
        installChoiceDialog = dialog;
        dialog.setOnDismissListener(new ChoiceDialogDismissListener(this, dialog, (byte) 0));
        dialog.show();
    }

    /**
     * Clears the runtime's pending launch once it is prepared and has not failed. This runs only
     * while the activity is started. A toast appears when the request does not start automatically
     * afterwards.
     */
    public final void checkPendingPreparation() {
        RuntimeManager runtimeManager = RuntimeManager.getInstance(this);
        LaunchState request = runtimeManager.pendingLaunch;
        if (started && request != null && request.prepared && !request.failed) {
            long requestId = request.generation;
            // The field is read again under the manager's monitor and cleared only if it still
            // holds the same generation, so a newer request written in the meantime is kept.
            synchronized (runtimeManager) {
                if (runtimeManager.pendingLaunch != null && runtimeManager.pendingLaunch.generation == requestId && runtimeManager.pendingLaunch.prepared) {
                    runtimeManager.pendingLaunch = null;
                }
            }
            if (!request.startAfter) {
                showToast(getString(R.string.preparation_ready));
            }
        }
    }

    /**
     * Fills one option row with an icon and a title and hides its summary. The click listener
     * (variant 0) receives the dialog and whether the row picks a folder.
     */
    public final void addOption(View dialogView, int optionId, int iconRes, int titleRes, ActionDialog dialog, boolean isFolder) {
        View option = dialogView.findViewById(optionId);
        ((ImageView) option.findViewById(R.id.setting_icon)).setImageResource(iconRes);
        ((TextView) option.findViewById(R.id.setting_title)).setText(titleRes);
        option.findViewById(R.id.setting_summary).setVisibility(View.GONE);
        option.setOnClickListener(new PickerClickListener(this, dialog, isFolder, (byte) 0));
    }

    /**
     * When an update is available, hands off to the update UI and returns true. Every caller then
     * drops its own launch or navigation, so an update takes priority over opening the display.
     */
    public final boolean dismissUpdateIfShowing() {
        UpdateUi updateUi = this.updateUi;
        if (updateUi != null && updateUi.hasUpdateAvailable()) {
            updateUi.updateDialogState();
            return true;
        }
        return false;
    }

    /**
     * Codes 0, 1 and 2 select the microphone, camera and location helpers, and any other code is
     * ignored. Each branch handles three cases. If permission is already granted, it starts the
     * capability and runs the change callback. If it was asked before and the system shows no
     * rationale, it offers a dialog that opens settings. Otherwise it launches the system request
     * once.
     */
    public final void requestPermission(int requestCode) {
        if (requestCode == 0) {
            ServiceStarter permission = this.microphonePermission;
            Runnable runnable = (Runnable) permission.readyCallback;
            HostActivity activity = (HostActivity) permission.host;
            if (HostAudioManager.hasRecordPermission(activity)) {
                permission.startService();
                runnable.run();
                Toast.makeText(activity, AppResources.sAppContext.getString(R.string.microphone_granted, new Object[0]), Toast.LENGTH_SHORT).show();
            } else if (activity.getSharedPreferences(StringDecoder.decode(new byte[]{}, ""), Context.MODE_PRIVATE)
                    .getBoolean(StringDecoder.decode(new byte[]{}, ""), false)
                    && !activity.shouldShowRequestPermissionRationale(StringDecoder.decode(new byte[]{}, ""))) {
                AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(activity);
                DialogParams params = dialogBuilder.params;
                params.title = AppResources.sAppContext.getString(R.string.microphone_permission, new Object[0]);
                params.message = AppResources.sAppContext.getString(R.string.microphone_permission_message, new Object[0]);
                params.negativeText = AppResources.sAppContext.getString(R.string.cancel, new Object[0]);
                params.negativeListener = new SettingsClickListener(permission, (byte) 0);
                params.positiveText = AppResources.sAppContext.getString(R.string.open_settings, new Object[0]);
                params.positiveListener = new SettingsClickListener(permission, (byte) 1);
                params.cancelListener = new DialogCancelListener(permission, (byte) 2);
                dialogBuilder.show();
            } else if (!permission.wasEnabled) {
                permission.wasEnabled = true;
                activity.getSharedPreferences(StringDecoder.decode(new byte[]{}, ""), Context.MODE_PRIVATE).edit()
                        .putBoolean(StringDecoder.decode(new byte[]{}, ""), true).apply();
                // ActivityResultLauncher.launch can throw, for example ActivityNotFoundException.
                // The catch clears the in-flight flag, runs the change callback so the UI updates,
                // and shows a toast.
                try {
                    ((ActivityResultLauncher) permission.registration).launch(StringDecoder.decode(new byte[]{}, ""));
                } catch (RuntimeException exception) {
                    permission.wasEnabled = false;
                    Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), exception);
                    runnable.run();
                    Toast.makeText(activity, R.string.capability_permission_request_failed, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 1) {
            ToggleController permission = this.cameraPermission;
            Runnable runnable = permission.onChange;
            HostActivity activity = permission.store;
            if (HostCameraManager.hasCameraPermission(activity)) {
                HostCameraManager.startDalbelixService(activity);
                runnable.run();
                Toast.makeText(activity, AppResources.sAppContext.getString(R.string.camera_granted, new Object[0]), Toast.LENGTH_SHORT).show();
            } else if (activity.getSharedPreferences(StringDecoder.decode(new byte[]{}, ""), Context.MODE_PRIVATE)
                    .getBoolean(StringDecoder.decode(new byte[]{}, ""), false)
                    && !activity.shouldShowRequestPermissionRationale(StringDecoder.decode(new byte[]{}, ""))) {
                AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(activity);
                DialogParams params = dialogBuilder.params;
                params.title = AppResources.sAppContext.getString(R.string.camera_permission, new Object[0]);
                params.message = AppResources.sAppContext.getString(R.string.camera_permission_message, new Object[0]);
                params.negativeText = AppResources.sAppContext.getString(R.string.cancel, new Object[0]);
                params.negativeListener = new SettingsLauncherListener(permission, (byte) 0);
                params.positiveText = AppResources.sAppContext.getString(R.string.open_settings, new Object[0]);
                params.positiveListener = new SettingsLauncherListener(permission, (byte) 1);
                params.cancelListener = new DialogCancelListener(permission, (byte) 0);
                dialogBuilder.show();
            } else if (!permission.enabled) {
                permission.enabled = true;
                activity.getSharedPreferences(StringDecoder.decode(new byte[]{}, ""), Context.MODE_PRIVATE).edit()
                        .putBoolean(StringDecoder.decode(new byte[]{}, ""), true).apply();
                try {
                    permission.subscription.launch(StringDecoder.decode(new byte[]{}, ""));
                } catch (RuntimeException exception) {
                    permission.enabled = false;
                    Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), exception);
                    runnable.run();
                    Toast.makeText(activity, R.string.capability_permission_request_failed, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 2) {
            PermissionRequester permission = this.locationPermission;
            Activity activity = permission.host;
            // The location helper tracks whether it asked before through wasRequested, and runs
            // the system request itself in requestPermission. Nothing happens while a request is
            // already marked.
            if (!permission.requested) {
                if (permission.wasRequested()
                        && !activity.shouldShowRequestPermissionRationale(StringDecoder.decode(new byte[]{}, ""))) {
                    AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(activity);
                    DialogParams params = dialogBuilder.params;
                    params.title = AppResources.sAppContext.getString(R.string.location_permission, new Object[0]);
                    params.message = AppResources.sAppContext.getString(R.string.location_permission_message, new Object[0]);
                    params.negativeText = AppResources.sAppContext.getString(R.string.cancel, new Object[0]);
                    params.negativeListener = new OpenSettingsClickListener(permission, (byte) 0);
                    params.positiveText = AppResources.sAppContext.getString(R.string.open_settings, new Object[0]);
                    params.positiveListener = new OpenSettingsClickListener(permission, (byte) 1);
                    params.cancelListener = new DialogCancelListener(permission, (byte) 1);
                    dialogBuilder.show();
                    return;
                }
                permission.requestPermission();
            }
        }
    }

    /**
     * Validates the destination first. An unknown selected VM, a missing current VM, or a
     * VM-specific route with no VM each lead to the fallback route. It then records the old page
     * on the back stack, closes it, builds the new page and swaps its view in.
     */
    public final void navigateTo(String destination, String selectedApp) {
        VmRepository repository = VmRepository.getInstance(this);
        if (selectedApp != null && repository.getVm(selectedApp) == null) {
            destination = StringDecoder.decode(new byte[]{}, "");
            selectedApp = null;
        }
        if (repository.getVm(currentAppId) == null) {
            DeviceProfile vm = repository.getSelectedVm();
            currentAppId = vm == null ? null : vm.userId;
        }
        // For example, a VM-specific route with no selected VM and no current VM goes to the
        // fallback route and the selection is dropped.
        if (MainActivity.isTopLevelRoute(destination) && repository.getVm(selectedApp == null ? currentAppId : selectedApp) == null) {
            destination = StringDecoder.decode(new byte[]{}, "");
            selectedApp = null;
        }
        if (currentPage != null) {
            if (!restoringState) {
                // These two routes are the roots, and reaching one empties the stack, so Back from
                // a root never goes into pages opened earlier. Navigating to the route already
                // shown pushes nothing, so reopening a page does not add a duplicate.
                if (destination.equals(StringDecoder.decode(new byte[]{}, ""))
                        || destination.equals(StringDecoder.decode(new byte[]{}, ""))) {
                    backStack.clear();
                } else if (!destination.equals(currentRoute)) {
                    Bundle state = new Bundle();
                    state.putString(StringDecoder.decode(new byte[]{}, ""), currentRoute);
                    state.putString(StringDecoder.decode(new byte[]{}, ""), currentAppId);
                    Bundle pageState = new Bundle();
                    // The old page's state is captured before close so that a later Back can
                    // restore it.
                    currentPage.saveState(pageState);
                    state.putBundle(StringDecoder.decode(new byte[]{}, ""), pageState);
                    backStack.addLast(state);
                }
            }
            currentPage.close();
        }
        if (selectedApp != null) {
            currentAppId = selectedApp;
            // A new selection becomes the current VM and is passed to saveVmOrder in the
            // repository.
            repository.saveVmOrder(selectedApp);
        }
        currentRoute = destination;
        // Only the two root routes show a navigation bar. This is a narrower set than the four
        // routes that isTopLevelRoute lists.
        boolean topLevel = destination.equals(StringDecoder.decode(new byte[]{}, ""))
                || destination.equals(StringDecoder.decode(new byte[]{}, ""));
        // At 600dp or wider, the rail shows on root routes and the bottom bar stays hidden. Below
        // 600dp the bottom bar shows. For example, 720dp on a root route shows the rail, 400dp
        // shows the bottom bar, and a non-root route hides both.
        boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
        findViewById(R.id.navigation_rail).setVisibility(topLevel && wide ? View.VISIBLE : View.GONE);
        findViewById(R.id.bottom_navigation).setVisibility(!topLevel || wide ? View.GONE : View.VISIBLE);
        if (topLevel) {
            // One root route checks the home item and the other checks the settings item.
            navigationView.getMenu().findItem(destination.equals(StringDecoder.decode(new byte[]{}, ""))
                    ? R.id.homeFragment : R.id.settingsFragment).setChecked(true);
        }
        // Unknown routes fall back to the VM list.
        pageSelection:
        {
            // Each matched case breaks out of the labelled block and skips the fallback. A hash
            // match that fails the equals check, or any hash with no case, reaches the fallback
            // assignments.
            switch (destination.hashCode()) {
                case -1352294148:
                    if (destination.equals(StringDecoder.decode(new byte[]{}, ""))) {
                        // This case builds the editor without a VM id. The next case builds it for
                        // currentAppId.
                        currentPage = new VmEditorFragment(this, null);
                        break pageSelection;
                    }
                    break;
                case -1307827859:
                    if (destination.equals(StringDecoder.decode(new byte[]{}, ""))) {
                        currentPage = new VmEditorFragment(this, currentAppId);
                        break pageSelection;
                    }
                    break;
                case -740386388:
                    if (destination.equals(StringDecoder.decode(new byte[]{}, ""))) {
                        currentPage = new DiagnosticsPage(this, currentAppId);
                        break pageSelection;
                    }
                    break;
                case -314498168:
                    if (destination.equals(StringDecoder.decode(new byte[]{}, ""))) {
                        currentPage = new PrivacyView(this);
                        break pageSelection;
                    }
                    break;
                case -85904877:
                    if (destination.equals(StringDecoder.decode(new byte[]{}, ""))) {
                        currentPage = new EnvironmentPage(this);
                        break pageSelection;
                    }
                    break;
                case 3000946:
                    if (destination.equals(StringDecoder.decode(new byte[]{}, ""))) {
                        currentPage = new QuickLaunchPanel(this, currentAppId);
                        break pageSelection;
                    }
                    break;
                case 97434231:
                    if (destination.equals(StringDecoder.decode(new byte[]{}, ""))) {
                        currentPage = new SharedFilesPresenter(this, currentAppId);
                        break pageSelection;
                    }
                    break;
                case 1434631203:
                    if (destination.equals(StringDecoder.decode(new byte[]{}, ""))) {
                        currentPage = new SettingsPanel(this);
                        break pageSelection;
                    }
                    break;
                default:
                    break;
            }
            // Overwriting the route here keeps currentRoute, saved state and future back stack
            // entries consistent with the page actually shown.
            currentRoute = StringDecoder.decode(new byte[]{}, "");
            currentPage = new VmListPage(this);
        }
        // The old page's view is removed before the new one is added, so the frame only ever holds
        // one page, which is refreshed right away.
        navHostContainer.removeAllViews();
        navHostContainer.addView(currentPage.getView());
        currentPage.refresh();
    }

    /**
     * Back is handled in this order. The shared files page first tries to move up a level, and the
     * VM editor handles its own discard confirmation and never pops the stack. After that the last
     * saved entry is replayed, and only with an empty stack does this method navigate to a route
     * of its own.
     */
    public final void handleBack() {
        if (currentPage instanceof SharedFilesPresenter && ((SharedFilesPresenter) currentPage).navigateUp()) {
            return;
        }
        if (currentPage instanceof VmEditorFragment) {
            ((VmEditorFragment) currentPage).confirmDiscard();
            return;
        }
        if (!backStack.isEmpty()) {
            Bundle state = (Bundle) backStack.removeLast();
            // The flag stays set for the whole replay and the finally clears it even if navigateTo
            // throws. State is restored only after navigateTo has created the page.
            restoringState = true;
            try {
                String route = state.getString(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
                String vmId = state.getString(StringDecoder.decode(new byte[]{}, ""));
                navigateTo(route, vmId);
                Bundle pageState = state.getBundle(StringDecoder.decode(new byte[]{}, ""));
                if (pageState != null) {
                    currentPage.restoreState(pageState);
                }
                return;
            } finally {
                restoringState = false;
            }
        }
        // With nothing to pop, this method chooses between two routes depending on whether the
        // current route is one of two particular routes.
        navigateTo(!currentRoute.equals(StringDecoder.decode(new byte[]{}, "")) && !currentRoute.equals(StringDecoder.decode(new byte[]{}, ""))
                ? StringDecoder.decode(new byte[]{}, "")
                : StringDecoder.decode(new byte[]{}, ""), null);
    }

    /**
     * The task and its callback are wrapped in one BackgroundTask on the single worker. A full
     * queue, or an executor already shut down, shows the operation-pending toast instead of
     * throwing.
     */
    public final void runInBackground(ProgressCallback task, TaskResultCallback callback) {
        try {
            backgroundExecutor.execute(new BackgroundTask(this, task, callback, (byte) 3));
        } catch (RejectedExecutionException exception) {
            showToast(AppResources.sAppContext.getString(R.string.operation_pending, new Object[0]));
        }
    }

    public final void startVm(String appId, String mode, String vmContext) {
        RuntimeManager runtime = RuntimeManager.getInstance(this);
        // Refuses while the runtime is busy, or while a process is alive and the mode is not the
        // one value that may run beside it. The busy message takes priority over the stop-first
        // message.
        if (runtime.busy || (runtime.isProcessAlive() && !StringDecoder.decode(new byte[]{}, "").equals(mode))) {
            showToast(AppResources.sAppContext.getString(runtime.busy ? R.string.vm_busy_try_again : R.string.stop_first, new Object[0]));
            return;
        }

        // Clears the guide and any deferred display launch before the start, so an older launch
        // cannot fire for the new run.
        guideController.reset();
        pendingExtra = null;
        pendingAppId = null;
        navigateTo(StringDecoder.decode(new byte[]{}, ""), appId);
        // The start intent carries the app id, the mode and the context under separate extras, and
        // DalbelixService.start sends it.
        Intent startIntent = new Intent(this, DalbelixService.class)
                .setAction(StringDecoder.decode(new byte[]{}, ""))
                .putExtra(StringDecoder.decode(new byte[]{}, ""), appId)
                .putExtra(StringDecoder.decode(new byte[]{}, ""), mode)
                .putExtra(StringDecoder.decode(new byte[]{}, ""), vmContext);
        DalbelixService.start(this, startIntent);
    }

    public final void sendServiceAction(String action, String vmId) {
        // For this one action an available update takes priority, and nothing is sent.
        if (StringDecoder.decode(new byte[]{}, "").equals(action) && dismissUpdateIfShowing()) {
            return;
        }

        Intent serviceIntent = new Intent(this, DalbelixService.class)
                .setAction(action)
                .putExtra(StringDecoder.decode(new byte[]{}, ""), vmId)
                .putExtra(StringDecoder.decode(new byte[]{}, ""), (String) null);
        // If the start succeeds, the deferred launch is kept for launchPendingDisplay. If it
        // fails, the pending values are dropped because no run will arrive for them.
        if (DalbelixService.start(this, serviceIntent)) {
            return;
        }

        pendingExtra = null;
        pendingAppId = null;
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onMessageReceived(JSONObject payload) {
        // optString returns an empty string when the key is absent, so the equals checks below
        // never see null.
        String action = payload.optString(StringDecoder.decode(new byte[]{}, ""));
        if (action.equals(StringDecoder.decode(new byte[]{}, ""))) {
            Intent displayIntent = new Intent(this, DisplayActivity.class)
                    .putExtra(StringDecoder.decode(new byte[]{}, "iCqvichDBofurXIU"), RuntimeManager.getInstance(this).getActiveName())
                    .putExtra(StringDecoder.decode(new byte[]{}, ""), true);
            // The display opens only if no update claims priority. The same check guards each
            // startActivity for the display in this class.
            if (!dismissUpdateIfShowing()) {
                startActivity(displayIntent);
            }
        } else if (action.equals(StringDecoder.decode(new byte[]{}, ""))) {
            navigateTo(StringDecoder.decode(new byte[]{}, ""), null);
        } else if (action.equals(StringDecoder.decode(new byte[]{}, ""))) {
            resetToHome();
        } else if (action.equals(StringDecoder.decode(new byte[]{}, ""))) {
            showInstallChoice(RuntimeManager.getInstance(this).getActiveName());
        } else if (action.equals(StringDecoder.decode(new byte[]{}, "")) && currentPage instanceof QuickLaunchPanel) {
            QuickLaunchPanel panel = (QuickLaunchPanel) currentPage;
            // Nothing happens if the panel is loading or closed. loading is set before the
            // background job is queued, so repeated messages do not queue duplicate loads. The
            // same AppLaunchTask type serves as both the task and its callback.
            if (!panel.loading && !panel.closed) {
                panel.needsRefresh = true;
                panel.loading = true;
                panel.rebuildList();
                panel.activity.runInBackground(new AppLaunchTask(panel, true), new AppLaunchTask(panel, true));
            }
        } else if (action.equals(StringDecoder.decode(new byte[]{}, "")) && GuestControl.running && currentPage instanceof VmListPage) {
            VmListPage page = (VmListPage) currentPage;
            String activeName = RuntimeManager.getInstance(this).getActiveName();
            MainActivity activity = page.activity;
            if (activeName != null) {
                RuntimeManager runtimeManager = RuntimeManager.getInstance(activity);
                long generation = runtimeManager.generation.get();
                activity.runInBackground(new PageLoadTask(page, runtimeManager, generation, activeName), new PageLoadTask(page, runtimeManager, generation, activeName));
            }
        } else if (currentPage != null) {
            currentPage.refresh();
        }
    }

    /**
     * Like addOption, except the summary row shows text and the click listener uses variant 1.
     */
    public final void addOptionWithSummary(View dialogView, int optionId, int iconRes, int titleRes, int summaryRes, ActionDialog dialog, boolean isFolder) {
        View option = dialogView.findViewById(optionId);
        ((ImageView) option.findViewById(R.id.setting_icon)).setImageResource(iconRes);
        ((TextView) option.findViewById(R.id.setting_title)).setText(titleRes);
        ((TextView) option.findViewById(R.id.setting_summary)).setText(summaryRes);
        option.setOnClickListener(new PickerClickListener(this, dialog, isFolder, (byte) 1));
    }

    /**
     * Handles the newest install result once. It acts only while the app process is at least
     * RESUMED and otherwise leaves the value in place for a later call. Clearing the scan state
     * and setting the value to null makes sure the result is not handled twice.
     */
    public final void onInstallResult() {
        InstallResult result = (InstallResult) this.installViewModel.resultData.getValue();
        if (result != null) {
            String appId = result.appId;
            Exception error = result.error;
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0) {
                PackageScanViewModel viewModel = this.installViewModel;
                viewModel.scanning = false;
                viewModel.cancelSignal = null;
                viewModel.resultData.setValue(null);
                // A cancelled install ends quietly with no dialog or toast.
                if (!(error instanceof OperationCanceledException)) {
                    if (error != null) {
                        // One particular install kind gets the no-result title and every other
                        // error gets the failed title. Both use describeError for the message and
                        // return without refreshing.
                        boolean isNoResult = error instanceof InstallException
                                && StringDecoder.decode(new byte[]{}, "").equals(((InstallException) error).kind);
                        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
                        dialogBuilder.setTitle(isNoResult ? R.string.package_install_no_result : R.string.package_install_failed);
                        dialogBuilder.params.message = MainActivity.describeError(error);
                        dialogBuilder.setPositiveButton(R.string.understood, null);
                        dialogBuilder.show();
                        return;
                    }
                    if (!result.silent) {
                        showToast(AppResources.sAppContext.getString(R.string.app_installed, new Object[0]));
                    }
                    if (currentPage != null) {
                        currentPage.refresh();
                    }
                    RuntimeManager runtimeManager = RuntimeManager.getInstance(this);
                    // The display opens only if the runtime is still on the generation recorded in
                    // the result, its process is alive, and that process is running the installed
                    // app.
                    if (runtimeManager.generation.get() == result.generation && runtimeManager.isProcessAlive() && appId.equals(runtimeManager.getActiveName())) {
                        Intent displayIntent = new Intent(this, DisplayActivity.class)
                                .putExtra(StringDecoder.decode(new byte[]{}, ""), appId);
                        if (!dismissUpdateIfShowing()) {
                            startActivity(displayIntent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Refuses with a toast when the guide is already handling a VM, the runtime is busy, or the VM
     * is unknown. If the VM is already the running one, it opens the display directly. Otherwise
     * it passes the launch to the guide controller.
     */
    public final void requestLaunch(String appId, String extra) {
        if (dismissUpdateIfShowing()) {
            return;
        }
        CapabilityGuideController controller = this.guideController;
        RuntimeManager runtimeManager = RuntimeManager.getInstance(controller.activity);
        if (controller.selectedVmName != null || runtimeManager.busy || VmRepository.getInstance(controller.activity).getVm(appId) == null) {
            MainActivity activity = controller.activity;
            activity.showToast(activity.getString(R.string.space_busy));
            return;
        }
        if (!runtimeManager.isProcessAlive() || !appId.equals(runtimeManager.getActiveName())) {
            controller.selectedVmName = appId;
            controller.selectedTarget = extra;
            String activeName = null;
            if (runtimeManager.isProcessAlive()) {
                activeName = runtimeManager.getActiveName();
            }
            controller.pendingVmName = activeName;
            // Phase 1 is used when another VM's process is alive, whose name is kept in
            // pendingVmName, and phase 3 otherwise. The controller's generation counter is
            // incremented before advance runs.
            controller.phase = activeName != null ? 1 : 3;
            controller.generation++;
            controller.advance();
            return;
        }

        Intent displayIntent = new Intent(controller.activity, DisplayActivity.class)
                .putExtra(StringDecoder.decode(new byte[]{}, ""), appId)
                .putExtra(StringDecoder.decode(new byte[]{}, ""), extra);
        controller.activity.startActivity(displayIntent);
    }

    public final void launchPendingDisplay() {
        RuntimeManager runtimeManager = RuntimeManager.getInstance(this);
        if (!started || pendingAppId == null || dismissUpdateIfShowing()) {
            return;
        }
        // The pending launch belongs to the generation right after the recorded one.
        if (runtimeManager.generation.get() == pendingRequestId + 1L && runtimeManager.isProcessAlive() && pendingAppId.equals(runtimeManager.getActiveName())) {
            Intent displayIntent = new Intent(this, DisplayActivity.class)
                    .putExtra(StringDecoder.decode(new byte[]{}, ""), pendingAppId);
            if (pendingExtra != null) {
                displayIntent.putExtra(StringDecoder.decode(new byte[]{}, ""), pendingExtra);
            }
            // The pending values are cleared before startActivity, so a second call cannot launch
            // twice, even if an update then blocks this launch.
            pendingExtra = null;
            pendingAppId = null;
            if (!dismissUpdateIfShowing()) {
                startActivity(displayIntent);
            }
        } else if (runtimeManager.generation.get() > pendingRequestId + 1L
                || !runtimeManager.busy && runtimeManager.generation.get() != pendingRequestId) {
            pendingExtra = null;
            pendingAppId = null;
        }
    }

    /**
     * Ignores both arguments and runs the same update as the tail of onResume: it refreshes the
     * page, clears a prepared launch, advances the guide, then tries the deferred display launch.
     */
    @Override
    public final void onAppStateChanged(String vmId, boolean hasError) {
        if (currentPage != null) {
            currentPage.refresh();
        }
        checkPendingPreparation();
        guideController.advance();
        launchPendingDisplay();
    }

    public final void handleSharedFiles(List sharedFiles, boolean overwrite) {
        // A null or empty list, or no shared identity key, does nothing.
        if (sharedFiles != null && !sharedFiles.isEmpty() && this.sharedIdentityKey != null) {
            try {
                // A false result means the session could not take the files now. An
                // IllegalArgumentException is reported as a changed shared identity.
                if (!sessionViewModel.dispatchSharedFiles(this.sharedIdentityKey, this.sharedIdentityName, sharedFiles, overwrite)) {
                    showToast(getString(R.string.operation_pending));
                }
            } catch (IllegalArgumentException e) {
                showToast(getString(R.string.shared_identity_changed));
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        try {
            // A failed initialization is logged and startup continues.
            AppInitializer.initialize(context);
        } catch (IOException | RuntimeException exception) {
            Log.e(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), exception);
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The pending launch values are read before the helpers are built. The rest of the saved
        // state is read after the navigation view exists.
        if (savedInstanceState != null) {
            this.pendingAppId = savedInstanceState.getString(StringDecoder.decode(new byte[]{}, ""));
            this.pendingExtra = savedInstanceState.getString(StringDecoder.decode(new byte[]{}, ""));
            this.pendingRequestId = savedInstanceState.getLong(StringDecoder.decode(new byte[]{}, ""));
        }
        // The three permission helpers each get a MainActivityTask variant as their change
        // callback. requestPermission later uses codes 0, 1 and 2 for the microphone, camera and
        // location helpers.
        this.cameraPermission = new ToggleController(this, new MainActivityTask(this, (byte) 0));
        this.microphonePermission = new ServiceStarter(this, new MainActivityTask(this, (byte) 1));
        this.locationPermission = new PermissionRequester(this, new MainActivityTask(this, (byte) 2));
        this.guideController = new CapabilityGuideController(this, new VmStartCallback(this));
        // All launchers are registered here during onCreate, as ActivityResult registration has to
        // happen before the activity is started. Each UriResultHandler variant number chooses how
        // its result is handled.
        this.primaryMimePickerLauncher = registerLauncher(new UriResultHandler(this, (byte) 0), new ContractFactory((byte) 0));
        this.primaryPickerLauncher = registerLauncher(new UriResultHandler(this, (byte) 1), new ContractFactory((byte) 1));
        this.secondaryMimePickerLauncher = registerLauncher(new UriResultHandler(this, (byte) 2), new ContractFactory((byte) 2));
        this.secondaryPickerLauncher = registerLauncher(new UriResultHandler(this, (byte) 3), new ContractFactory((byte) 1));
        this.exportDocumentLauncher = registerLauncher(new UriResultHandler(this, (byte) 4), new ActivityResultContracts.CreateDocument(StringDecoder.decode(new byte[]{}, "")));
        this.diagnosticsDocumentLauncher = registerLauncher(new UriResultHandler(this, (byte) 5), new ActivityResultContracts.CreateDocument(StringDecoder.decode(new byte[]{}, "")));
        // This launcher is not stored, and its results go only to handler variant 6.
        registerLauncher(new UriResultHandler(this, (byte) 6), new ContractFactory((byte) 4));
        setContentView(R.layout.activity_main);
        UpdateUi updateUi = new UpdateUi(this, new HostStepTask((byte) 14));
        this.updateUi = updateUi;
        // The view models come from ViewModelProvider, so they and their LiveData survive
        // configuration changes. The observers below are tied to this activity's lifecycle.
        this.installViewModel = new ViewModelProvider(this).get(PackageScanViewModel.class);
        this.sessionViewModel = new ViewModelProvider(this).get(ActivityState.class);
        this.exportFolderLauncher = getActivityResultRegistry().register(StringDecoder.decode(new byte[]{}, ""), this, new ContractFactory((byte) 1), new UriResultHandler(this, (byte) 9));
        this.sessionViewModel.transferData.observe(this, new UriResultHandler(this, (byte) 10));
        // Install results reach handler variant 11, which calls onInstallResult.
        this.installViewModel.resultData.observe(this, new UriResultHandler(this, (byte) 11));
        this.installViewModel.statusData.observe(this, new UriResultHandler(this, (byte) 12));
        ProcessObserver processObserver = new ProcessObserver(this, (byte) 0);
        // The observer watches the whole app process lifecycle rather than only this activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(processObserver);
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        // Light system bars unless the night UI mode is active.
        WindowCompat.getInsetsController(window, decorView)
                .setAppearanceLightStatusBars((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES);
        this.navHostContainer = (FrameLayout) findViewById(R.id.nav_host_fragment);
        View mainRoot = findViewById(R.id.main_root);
        ErrorReporter mainRootTask = new ErrorReporter((byte) 13);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(mainRoot, mainRootTask);
        // The same 600dp threshold is used in navigateTo. The view chosen here stays fixed for
        // this activity instance.
        boolean wideScreen = getResources().getConfiguration().screenWidthDp >= 600;
        BottomNavigationView bottomNav = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        NavigationRailView railView = (NavigationRailView) findViewById(R.id.navigation_rail);
        bottomNav.setVisibility(!wideScreen ? View.VISIBLE : View.GONE);
        railView.setVisibility(!wideScreen ? View.GONE : View.VISIBLE);
        NavigationBarView navigationHost = wideScreen ? (NavigationBarView) railView : (NavigationBarView) bottomNav;
        this.navigationView = navigationHost;
        navigationHost.setOnItemSelectedListener(new UriResultHandler(this, (byte) 13));
        VmRepository repository = VmRepository.getInstance(this);
        DeviceProfile selected = repository.getSelectedVm();
        // The selected VM is the default, and saved state can override it below.
        this.currentAppId = selected == null ? null : selected.userId;
        if (savedInstanceState != null) {
            this.currentRoute = savedInstanceState.getString(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
            this.currentAppId = savedInstanceState.getString(StringDecoder.decode(new byte[]{}, ""), this.currentAppId);
            this.pendingInstallFile = savedInstanceState.getString(StringDecoder.decode(new byte[]{}, ""));
            this.pendingAppName = savedInstanceState.getString(StringDecoder.decode(new byte[]{}, ""));
            this.pendingPath = savedInstanceState.getString(StringDecoder.decode(new byte[]{}, ""));
            this.sharedIdentityKey = savedInstanceState.getString(StringDecoder.decode(new byte[]{}, ""));
            this.sharedIdentityName = savedInstanceState.getString(StringDecoder.decode(new byte[]{}, ""), "");
            this.pendingArgument = savedInstanceState.getString(StringDecoder.decode(new byte[]{}, ""));
            this.pendingTarget = savedInstanceState.getString(StringDecoder.decode(new byte[]{}, ""));
            // addAll appends in list order, so the restored deque has the same order it had when
            // saved.
            ArrayList<Bundle> backList = savedInstanceState.getParcelableArrayList(StringDecoder.decode(new byte[]{}, ""));
            if (backList != null) {
                backStack.addAll(backList);
            }
        }
        // Follows the same rule as navigateTo. If the restored VM is gone, a VM-specific route
        // falls back and its back stack is discarded, because those entries may refer to the
        // missing VM.
        if (repository.getVm(this.currentAppId) == null) {
            if (MainActivity.isTopLevelRoute(this.currentRoute)) {
                this.currentRoute = StringDecoder.decode(new byte[]{}, "");
                backStack.clear();
            }
            this.currentAppId = selected != null ? selected.userId : null;
        }
        ((LiveData) repository.vmListLive).observe(this, new ZipExportTask(this, repository, (byte) 3));
        getOnBackPressedDispatcher().addCallback(this, new ActivityBackCallback(this, (byte) 2));
        // currentPage is still null here, so this first navigation pushes nothing onto the
        // restored stack.
        navigateTo(this.currentRoute, this.currentAppId);
        // Page state can only be restored after navigateTo has created the page.
        if (savedInstanceState != null && savedInstanceState.getBundle(StringDecoder.decode(new byte[]{}, "")) != null) {
            this.currentPage.restoreState(savedInstanceState.getBundle(StringDecoder.decode(new byte[]{}, "")));
        }
        // A recreated activity has already handled its intent, so the intent is read only on a
        // fresh start.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    public final void onDestroy() {
        // Showing dialogs are dismissed so their windows do not outlive the activity.
        if (startupDialog != null) {
            startupDialog.dismiss();
        }
        startupDialog = null;
        if (installChoiceDialog != null) {
            installChoiceDialog.dismiss();
        }
        installChoiceDialog = null;
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
        pendingDialog = null;
        CapabilityGuideController guideController = this.guideController;
        // Marks the guide as released and increments its generation counter.
        guideController.released = true;
        guideController.generation++;
        // The finally block clears the registered flag even if unregisterReceiver throws, so a
        // second teardown does not try again.
        if (guideController.receiverRegistered) {
            try {
                guideController.activity.unregisterReceiver(guideController.receiver);
            } catch (RuntimeException exception) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), exception);
            } finally {
                guideController.receiverRegistered = false;
            }
        }
        guideController.dismissDialog();
        if (guideController.settingsDialog != null) {
            guideController.settingsDialog.dismiss();
        }
        if (currentPage != null) {
            currentPage.close();
        }
        // shutdownNow interrupts the running task and discards queued ones. Any later
        // runInBackground call is rejected and only shows a toast.
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Calling setIntent makes getIntent return the newest intent instead of the one that
        // created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        CapabilityGuideController guideController = this.guideController;
        // Detaches the guide. A skipped prompt or a pending request code is marked launchPending
        // so that onResume can finish it when the user returns.
        guideController.attached = false;
        if (guideController.skipPrompt || guideController.requestCode >= 0) {
            guideController.launchPending = true;
        }
        PermissionRequester locationRequester = this.locationPermission;
        HostLocationManager.setClient(locationRequester, false);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Mikrofon izni
        ServiceStarter audioRequester = this.microphonePermission;
        HostActivity audioActivity = (HostActivity) audioRequester.host;
        // The microphone service is started only once the record permission is granted.
        if (HostAudioManager.hasRecordPermission(audioActivity)) {
            audioRequester.startService();
        }

        // Kamera izni
        HostCameraManager.startDalbelixService(this.cameraPermission.store);

        // Konum izni
        PermissionRequester locationRequester = this.locationPermission;
        // The location client is enabled here and disabled again in onPause.
        HostLocationManager.setClient(locationRequester, true);

        // Sayfa resume
        if (currentPage != null) {
            currentPage.onResume();
        }

        // Kurulum rehberi
        CapabilityGuideController guideController = this.guideController;
        HostActivity activity = guideController.activity;
        guideController.attached = true;
        // If a skipped prompt is pending and no fragment with that tag is showing, the skip is
        // finished: phase 3 is set and the guide dialog is dismissed.
        if (guideController.skipPrompt && guideController.launchPending
                && activity.getSupportFragmentManager().findFragmentByTag(StringDecoder.decode(new byte[]{}, "")) == null) {
            guideController.launchPending = false;
            guideController.skipPrompt = false;
            guideController.phase = 3;
            guideController.dismissDialog();
        }
        // A request code of zero or more with launchPending set means a capability request ended
        // while the activity was away. The code is cleared first and the capability's current
        // active state is recorded.
        int code = guideController.requestCode;
        if (code >= 0 && guideController.launchPending) {
            guideController.requestCode = -1;
            guideController.launchPending = false;
            CapabilityChecker checker = CapabilityChecker.fromContext(activity);
            boolean previousLocation = checker.locationEnabled;
            guideController.setFlagBit(code, checker.isActive(code));
            // For location (code 2) with a VM selected, location reported enabled and permission
            // not granted, the answer is recorded as acknowledged. Location being enabled also
            // clears awaitingFocus.
            if (guideController.selectedVmName != null && code == 2 && previousLocation && !checker.isPermitted(2)) {
                guideController.recordAcknowledgement(code);
            }
            if (code == 2 && previousLocation) {
                guideController.awaitingFocus = false;
            }
        }
        // The same trio as in onAppStateChanged runs last, now that started is true and the guide
        // is attached.
        guideController.advance();
        checkPendingPreparation();
        launchPendingDisplay();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // These keys match the ones onCreate reads. The page state bundle is always written, even
        // when empty, so restoreState in onCreate receives a bundle whenever a state was saved.
        outState.putString(StringDecoder.decode(new byte[]{}, ""), currentRoute);
        outState.putString(StringDecoder.decode(new byte[]{}, ""), currentAppId);
        outState.putString(StringDecoder.decode(new byte[]{}, ""), pendingInstallFile);
        outState.putString(StringDecoder.decode(new byte[]{}, ""), pendingAppName);
        outState.putString(StringDecoder.decode(new byte[]{}, ""), pendingPath);
        outState.putString(StringDecoder.decode(new byte[]{}, ""), sharedIdentityKey);
        outState.putString(StringDecoder.decode(new byte[]{}, ""), sharedIdentityName);
        outState.putString(StringDecoder.decode(new byte[]{}, ""), pendingArgument);
        outState.putString(StringDecoder.decode(new byte[]{}, ""), pendingTarget);
        // The deque is copied into an ArrayList because a Bundle stores parcelable lists only as
        // ArrayList.
        outState.putParcelableArrayList(StringDecoder.decode(new byte[]{}, ""), new ArrayList<>(backStack));
        outState.putString(StringDecoder.decode(new byte[]{}, ""), pendingAppId);
        outState.putString(StringDecoder.decode(new byte[]{}, ""), pendingExtra);
        outState.putLong(StringDecoder.decode(new byte[]{}, ""), pendingRequestId);
        Bundle pageState = new Bundle();
        if (currentPage != null) {
            currentPage.saveState(pageState);
        }
        outState.putBundle(StringDecoder.decode(new byte[]{}, ""), pageState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Set before the listeners are registered, so callbacks that arrive right away can already
        // launch the display.
        started = true;
        RuntimeManager manager = RuntimeManager.getInstance(this);
        // addIfAbsent keeps repeated onStart calls from registering twice with the runtime. The
        // guest control list uses a plain add, and onStop removes both.
        manager.listeners.addIfAbsent(this);
        manager.scheduleUpdate();
        GuestControl.listeners.add(this);
    }

    @Override
    public final void onStop() {
        // Cleared first, so any callback still running during unregistration no longer launches
        // the display.
        started = false;
        GuestControl.listeners.remove(this);
        RuntimeManager manager = RuntimeManager.getInstance(this);
        manager.listeners.remove(this);
        super.onStop();
    }

}
