package com.dalbelix.app.update;

import android.view.ViewTreeObserver;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import android.widget.Toast;

import com.dalbelix.app.x86_64.R;

import unnamed.AlertDialogBuilder;
import unnamed.ActionDialog;
import unnamed.AppForegroundTracker;
import unnamed.ConfigRecord;
import unnamed.DialogParams;
import unnamed.DialogShowListener;
import unnamed.DispatchTask;
import unnamed.HostActivity;
import unnamed.StringDecoder;
import unnamed.UpdateClickListener;
import unnamed.UpdateDismissListener;
import unnamed.UpdateState;
import unnamed.WindowFocusListener;

/**
 * Shows the update prompt for a host activity, driven by the
 * {@link AppForegroundTracker} state, window focus and lifecycle events.
 */
public final class UpdateUi implements DefaultLifecycleObserver {

    public final HostActivity activity;
    public final Runnable onUpdateReady;
    public final AppForegroundTracker updateManager;
    /** Registered with the manager's state holder. */
    public final DispatchTask lifecycleCallback =
            new DispatchTask(this, (byte) 11);
    /** Registered as the decor view's window-focus listener. */
    public final WindowFocusListener focusListener =
            new WindowFocusListener(this, (byte) 1);

    public ActionDialog dialog;
    public boolean isResumed;
    public boolean isRequired;
    public boolean needsPrompt;
    /**
     * Whether the last dispatch found a required update;
     * {@code onUpdateReady} fires when this turns {@code true}.
     */
    public boolean wasUpdateAvailable;
    /**
     * The {@link ConfigRecord} currently shown in the open dialog.
     */
    public ConfigRecord pendingUpdate;

    public UpdateUi(HostActivity activity, Runnable onUpdateReady) {
        this.activity = activity;
        this.onUpdateReady = onUpdateReady;
        // The constructor must run on the main thread. The manager's fields read and written below
        // are only touched after the same assertion.
        AppForegroundTracker.assertMainThread();
        // Only builds under the base package prompt for updates.
        this.updateManager = !AppForegroundTracker.appPackage.equals(activity.getPackageName()) ? null
                : AppForegroundTracker.getInstance(activity);
        // Without a manager nothing is registered. Every other entry point checks for null first
        // and does nothing.
        if (this.updateManager == null) {
            return;
        }
        // These three registrations are undone in the same set in onDestroy.
        this.activity.getLifecycle().addObserver(this);
        updateManager.stateHolder.observe(activity, lifecycleCallback);
        activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnWindowFocusChangeListener(focusListener);
    }

    /**
     * Reconciles the open dialog with the manager's current state, fires
     * {@code onUpdateReady} when a required update appears and shows the
     * prompt or a result toast.
     */
    public final void updateDialogState() {
        if (updateManager == null) {
            return;
        }
        // A config is newer only when its versionCode is greater than this sequence.
        final short seq = updateManager.sequence;
        final boolean isLiveBuild = updateManager.isLiveBuild;
        // Work happens only while resumed and the activity is alive. onResume runs this again, so
        // nothing is lost by returning early here.
        if (!isResumed || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        UpdateState state = updateManager.getState();
        ConfigRecord current;
        final boolean needsUpdate =
                isLiveBuild
                        && (current = updateManager.getState().config).enabled
                        && current.versionCode > seq;
        // A required update just became available: notify the host.
        if (needsUpdate && !wasUpdateAvailable) {
            onUpdateReady.run();
        }
        // The edge is tracked so onUpdateReady runs once for each false-to-true change. For
        // example, states true, true, false, true fire it twice.
        wasUpdateAvailable = needsUpdate;

        // Dismiss when the required-ness changed or the shown config is outdated.
        if (dialog != null
                && (needsUpdate != isRequired
                || !state.config.matchesCore(pendingUpdate))) {
            dismissDialog();
        }
        if (needsUpdate) {
            final long requestId = state.version;
            AppForegroundTracker.assertMainThread();
            // The pending request is cleared here too, so a required update never also produces a
            // result toast.
            if (requestId != 0 && requestId == updateManager.pendingForce) {
                updateManager.pendingForce = 0;
            }
            if (dialog == null) {
                // Required prompts appear even while a check is in progress or the window lacks
                // focus, because this runs before those checks.
                showUpdateDialog(state.config, true);
            }
            return;
        }

        // Optional prompts and result toasts wait until the check has finished and the window has
        // focus.
        if (state.checking || !activity.hasWindowFocus()) {
            return;
        }
        final boolean checkFailed = state.failed;
        final ConfigRecord config = state.config;
        final long requestId = state.version;
        AppForegroundTracker.assertMainThread();
        final boolean forced = requestId != 0
                && requestId == updateManager.pendingForce;
        if (forced) {
            // The requested check has landed - clear the flag.
            updateManager.pendingForce = 0;
        }

        // A requested check failed.
        if (forced && checkFailed) {
            Toast.makeText(activity, R.string.update_check_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // A requested check found no newer version.
        if (forced && (!isLiveBuild || config.versionCode <= seq)) {
            Toast.makeText(activity, R.string.update_none_available, Toast.LENGTH_SHORT).show();
            return;
        }

        // Forced outcomes were handled above with a toast. Unforced failures or no-newer-version
        // cases end silently.
        if (checkFailed || !isLiveBuild || config.versionCode <= seq) {
            return;
        }
        // Unrequested checks skip a version that was already prompted.
        if (!forced) {
            AppForegroundTracker.assertMainThread();
            if (config.versionCode == updateManager.lastChecked) {
                return;
            }
        }
        if (dialog == null) {
            showUpdateDialog(config, false);
        }
    }

    /**
     * Builds and shows the update dialog for {@code config}.
     * {@code mandatory} selects the required-update texts and an exit
     * button instead of a "later" button.
     */
    public final void showUpdateDialog(final ConfigRecord config, boolean mandatory) {
        final int messageRes = mandatory ? R.string.update_required_body : R.string.update_available_body;
        String message = activity.getString(messageRes);
        final boolean hasDescription = !config.description.isEmpty();
        // An empty description leaves the base message unchanged.
        if (hasDescription) {
            message = message
                    + StringDecoder.decode(new byte[]{ 68, 121 }, "NsQbEhwugWR5swM9")
                    + activity.getString(R.string.update_release_notes)
                    + StringDecoder.decode(new byte[]{ 96 }, "jbxDrFKrZN3Zb6vM")
                    + config.description;
        }
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        final DialogParams params = builder.params;
        builder.setTitle(mandatory ? R.string.update_required_title : R.string.update_available_title);
        params.message = message;
        builder.setPositiveButton(R.string.update_download, null);
        // A required update can only be exited; an optional one can be postponed.
        builder.setNegativeButton(mandatory ? R.string.update_exit : R.string.update_later , new UpdateClickListener(this, mandatory));

        final boolean touchOutside = !mandatory;
        // Touch-outside cancelling is set on both the builder params and the created dialog.
        // Required prompts cannot be dismissed that way.
        params.cancelOnTouchOutside = touchOutside;
        final ActionDialog newDialog = builder.create();
        // These fields are set before show(), so updateDialogState compares later states against
        // this config and required-ness.
        dialog = newDialog;
        pendingUpdate = config;
        isRequired = mandatory;
        newDialog.setCanceledOnTouchOutside(touchOutside);
        newDialog.setOnDismissListener(new UpdateDismissListener(this, newDialog, (byte) 1));
        newDialog.setOnShowListener(new DialogShowListener(this, newDialog, config, mandatory));
        newDialog.show();
        // Remember the prompted version so it is not prompted again unasked.
        AppForegroundTracker.assertMainThread();
        // This is recorded for required prompts too. A later unforced check of the same
        // versionCode then returns without prompting.
        updateManager.lastChecked = config.versionCode;
    }

    public final void dismissDialog() {
        ActionDialog d = dialog;
        // Fields are cleared before dismiss(), so anything the dismissal triggers already sees no
        // open dialog.
        dialog = null;
        pendingUpdate = null;
        if (d != null) {
            d.dismiss();
        }
    }

    // ---- DefaultLifecycleObserver ----

    @Override
    public final void onPause(LifecycleOwner event) {
        isResumed = false;
        // Leaving the foreground closes the prompt. updateDialogState does nothing until the next
        // onResume.
        dismissDialog();
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
        isResumed = true;
        needsPrompt = false;
        updateDialogState();
    }

    /**
     * This is the same test as the required-update check in updateDialogState, without the resume
     * and activity-state guards.
     */
    public final boolean hasUpdateAvailable() {
        if (updateManager == null) {
            return false;
        }
        AppForegroundTracker mgr = updateManager;
        if (!mgr.isLiveBuild) {
            return false;
        }
        ConfigRecord config = mgr.getState().config;
        return config.enabled
                && config.versionCode > mgr.sequence;
    }

    /**
     * Dismisses any open dialog and unregisters the state, focus and
     * lifecycle listeners.
     */
    @Override
    public final void onDestroy(LifecycleOwner event) {
        // This runs even without a manager. dismissDialog tolerates having no dialog.
        dismissDialog();
        if (updateManager == null) {
            return;
        }
        updateManager.stateHolder.removeObserver(lifecycleCallback);
        final ViewTreeObserver obs = activity.getWindow()
                .getDecorView().getViewTreeObserver();
        // Removing a listener from an observer that is no longer alive throws, so the listener is
        // only removed while the observer is alive.
        if (obs.isAlive()) {
            obs.removeOnWindowFocusChangeListener(focusListener);
        }
        activity.getLifecycle().removeObserver(this);
    }

}
