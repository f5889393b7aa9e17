/*
 * Binds one device profile to a home-screen card. bind attaches a fresh horizontal quick-launch
 * list. The first time a profile's userId is seen, it also stores an empty entry in the host's
 * shared detailCache and starts background loading through RuntimeCallback. updateCard sets every
 * label, chip, button and progress state from the RuntimeManager singleton's pending launch,
 * active name and busy flag. updateCard is public, so it can refresh state alone without
 * rebuilding the adapter or reloading.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.dalbelix.app.x86_64.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class RuntimeCardHolder extends BaseCardHolder {
    public final VmListPage host;

    /**
     * The touch listener is added once per holder here, not in bind, because bind runs again each
     * time a recycled holder is rebound and each call would add another listener.
     */
    public RuntimeCardHolder(
            VmListPage host,
            View itemView) {
        super(itemView);
        this.host = host;

        // Create and register a touch listener on the quick launch list
        RecyclerView quickLaunchList = itemView.findViewById(R.id.quick_launch_list);
        RuntimeListScrollListener scrollListener = new RuntimeListScrollListener(quickLaunchList);
        quickLaunchList.addOnItemTouchListener(scrollListener);
    }

    /**
     * Refreshes the card first, then gives the quick-launch list a new layout manager and adapter
     * on every call. The empty-state view shows only when item.tags is empty.
     */
    public final void bind(DeviceProfile item) {
        updateCard(item);

        final String vmId = item.userId;

        final View card = itemView;

        // Setup quick launch list
        final RecyclerView quickLaunchList = card.findViewById(R.id.quick_launch_list);
        // snapshot is the host's own map, so the put below is seen by every holder on the page.
        final HashMap<String, ArrayList<RecordEntry>> snapshot = host.detailCache;

        // Setup layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        quickLaunchList.setLayoutManager(layoutManager);

        // Create and set adapter
        HomeListAdapter quickLaunchAdapter = new HomeListAdapter(this, item);
        quickLaunchList.setAdapter(quickLaunchAdapter);

        final View quickLaunchEmpty = card.findViewById(R.id.quick_launch_empty);
        quickLaunchEmpty.setVisibility(item.tags.isEmpty() ? View.VISIBLE : View.GONE);

        // Initialize cache entry and start loading
        if (!snapshot.containsKey(vmId)) {
            snapshot.put(vmId, new ArrayList<>());

            host.activity.runInBackground(
                    new RuntimeCallback(this, item),
                    new RuntimeCallback(this, item));

        }
    }

    /**
     * All flags come from one read of the manager's pending launch. Its fields count only when
     * pending.userId matches this card, so another profile's launch never shows progress or retry
     * here.
     */
    public final void updateCard(DeviceProfile item) {
        /* ========== Data acquisition ========== */
        RuntimeManager manager = RuntimeManager.getInstance(host.activity);

        LaunchState pending = manager.pendingLaunch;

        // A failed pending launch asks for retry, and an unprepared one shows progress. Both can
        // hold at once; then the button and detail text both show retry.
        boolean showRetry = pending != null
                && pending.failed
                && item.userId.equals(pending.userId);
        boolean showProgress = pending != null
                && !pending.prepared
                && item.userId.equals(pending.userId);
        boolean isCurrent = item.userId.equals(
                manager.getActiveName());
        boolean running = isCurrent
                && manager.isProcessAlive();
        boolean runtimeBusy = manager.busy;
        // disruptive means preparing or stopping. Example: card A is active, busy is true and the
        // pending launch belongs to card B. A's busy term is false because the userIds differ, so
        // only B shows the bar. With no pending launch, busy card A is disruptive. The status chip
        // reads stopping or preparing when disruptive, otherwise running or stopped.
        boolean disruptive = showProgress
                || (isCurrent && runtimeBusy
                && (pending == null || item.userId.equals(
                pending.userId)));

        /* ========== Header display ========== */
        ((TextView) itemView.findViewById(R.id.name)).setText(item.displayName);

        ((Chip) itemView.findViewById(R.id.status_chip)).setText(disruptive
                ? (manager.isStopping()
                ? AppResources.sAppContext.getString(R.string.runtime_stopping, new Object[0])
                : AppResources.sAppContext.getString(R.string.runtime_preparing, new Object[0]))
                : running
                ? AppResources.sAppContext.getString(R.string.runtime_running, new Object[0])
                : AppResources.sAppContext.getString(R.string.runtime_stopped, new Object[0]));

        // Live launch values (mode, fps) are used only while this card's process is alive.
        // Otherwise the chips show the profile's stored settings.
        StatusRecord launch = running
                ? manager.activeLaunch
                : null;

        // Before Android 11 the CPU mode (2) is always shown
        int appliedTier = launch != null
                ? launch.mode
                : (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                ? 2
                : item.tier);
        ((Chip) itemView.findViewById(R.id.rendering_chip)).setText(
                appliedTier == 1
                        ? R.string.graphics_gpu
                        : appliedTier == 2
                        ? R.string.graphics_cpu
                        : R.string.graphics_auto);

        // A smallestWidth of 0 shows explicit width and height; any other value shows that preset.
        // Example: 0 with 1280 by 720 and lockFlag 1 joins the dimensions string and the landscape
        // string through details_pair.
        Chip resolutionChip = itemView.findViewById(R.id.resolution_chip);
        String size = item.smallestWidth == 0
                ? AppResources.sAppContext.getString(R.string.resolution_dimensions,
                item.screenWidth, item.screenHeight)
                : AppResources.sAppContext.getString(R.string.resolution_preset,
                item.smallestWidth);
        // A lockFlag of 0 is portrait; every other value is landscape.
        int orientationRes = item.lockFlag == 0
                ? R.string.orientation_portrait
                : R.string.orientation_landscape;
        String orientation = AppResources.sAppContext.getString(orientationRes, new Object[0]);
        resolutionChip.setText(AppResources.sAppContext.getString(
                R.string.details_pair, size, orientation));

        ((Chip) itemView.findViewById(R.id.frame_rate_chip)).setText(
                AppResources.sAppContext.getString(R.string.frame_rate_value,
                        launch == null
                                ? item.refreshRate
                                : launch.fps));

        /* ========== Primary action button ========== */
        MaterialButton primaryButton = itemView.findViewById(R.id.primary_action);
        // Retry wins over enter when both apply. The byte passed to ActionClickListener selects
        // the action: 0 here, and 1 to 3 for files, more and view all apps.
        primaryButton.setText(showRetry
                ? R.string.preparation_retry
                : running
                ? R.string.enter_system
                : R.string.start_system);
        // While manager.busy is set, the primary, management and quick-launch controls are
        // disabled. The stop button follows its own rule below.
        primaryButton.setEnabled(!runtimeBusy);
        primaryButton.setOnClickListener(new ActionClickListener(this, item, (byte) 0));

        /* ========== Stop button ========== */
        View stopButton = itemView.findViewById(R.id.stop_action);
        boolean activeCard = manager.isActiveRuntime(item.userId);
        boolean stopping = isCurrent && manager.isStopping();
        // If the current runtime is stopping but isActiveRuntime is false, the button stays
        // visible but disabled, so stop cannot be triggered a second time.
        boolean stopVisible = activeCard || stopping;
        stopButton.setVisibility(stopVisible ? View.VISIBLE : View.GONE);
        stopButton.setEnabled(activeCard);
        stopButton.setOnClickListener(new ListItemClickListener(this, manager, item, (byte) 0));

        /* ========== Management buttons ========== */
        itemView.findViewById(R.id.files_action).setOnClickListener(
                new ActionClickListener(this, item, (byte) 1));
        itemView.findViewById(R.id.more_action).setOnClickListener(
                new ActionClickListener(this, item, (byte) 2));
        itemView.findViewById(R.id.view_all_apps).setOnClickListener(
                new ActionClickListener(this, item, (byte) 3));
        for (int id : new int[]{R.id.files_action, R.id.more_action, R.id.view_all_apps})
            itemView.findViewById(id).setEnabled(!runtimeBusy);

        /* ========== Status indicators ========== */
        LinearProgressIndicator progressBar = itemView.findViewById(R.id.progress);
        TextView progressDetail = itemView.findViewById(R.id.progress_detail);
        progressBar.setVisibility(disruptive ? View.VISIBLE : View.GONE);
        // The bar follows disruptive, but detail text appears only for this card's own pending
        // progress or retry.
        progressDetail.setVisibility(showProgress || showRetry
                ? View.VISIBLE
                : View.GONE);

        // Toggle quick-launch buttons
        RecyclerView quickLaunchList = itemView.findViewById(R.id.quick_launch_list);
        // Only children currently laid out in the list are reached by this loop.
        for (int i = 0; i < quickLaunchList.getChildCount(); i++) {
            View child = quickLaunchList.getChildAt(i);
            child.setEnabled(!runtimeBusy);
        }

        /* ========== State-specific progress display ========== */
        if (showRetry) {
            progressDetail.setText(R.string.preparation_retry_hint);
        } else if (showProgress) {
            LaunchConfig progress = pending.config;
            // A real percentage is shown only in the EXTRACTING stage once progressBytes is
            // positive. Before that the bar is indeterminate.
            boolean deterministic = progress.stage == InstallStage.EXTRACTING
                    && progress.progressBytes > 0L;
            // The mode is switched only when it is wrong, which is when isIndeterminate equals
            // deterministic.
            if (progressBar.isIndeterminate() == deterministic) {
                // The indicator is hidden while its mode is switched.
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.setIndeterminate(!deterministic);
                progressBar.setVisibility(View.VISIBLE);
            }
            if (deterministic) {
                progressBar.setProgressCompat(progress.percent(), false);
            }
            // Repair and update titles map to their own descriptions; any other statusCode uses
            // the loading description.
            String stageName = host.activity.getString(
                    pending.statusCode == R.string.preparation_repair_title
                            ? R.string.preparation_repair_description
                            : pending.statusCode == R.string.preparation_update_title
                            ? R.string.preparation_update_description
                            : R.string.preparation_loading_description);
            // Example: percent 42 formats preparation_card_progress with the stage name and 42.
            // Otherwise only the stage name is shown.
            progressDetail.setText(deterministic
                    ? host.activity.getString(R.string.preparation_card_progress,
                    stageName, progress.percent())
                    : host.activity.getString(R.string.preparation_card_local,
                    stageName));
        } else if (disruptive) {
            // Stopping, or busy without this card's pending progress, shows an indeterminate bar
            // with no detail text.
            progressBar.setIndeterminate(true);
        }
    }
}
