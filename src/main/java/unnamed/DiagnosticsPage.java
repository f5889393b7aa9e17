/*
 * Builds the diagnostics screen for one VM and wires its toolbar, export, repair and details
 * controls to listener objects. It keeps the repair button and target label in step with the
 * repository and runtime state. refresh() reads the current state and then asks refreshStatus() to
 * start a throttled background job, whose result handler receives the open dialog. close() sets
 * the flag that makes both refresh paths return early, and it dismisses any dialog.
 */
package unnamed;

import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

// 诊断页。
public final class DiagnosticsPage implements Page {

    public final MainActivity activity;
    public final String vmName;
    public final View rootView;

    // Set by close(); stops further updates and refreshes.
    public boolean closed;

    /**
     * Status refreshes run only while this is non-null; close() dismisses it and clears it.
     */
    public ActionDialog dialog;

    /**
     * Zero means no refresh has run yet, which lets the first one bypass the 1.5 s throttle.
     */
    public long lastRefreshTime;
    public boolean refreshing;

    public DiagnosticsPage(MainActivity activity, String vmName) {
        this.activity = activity;
        this.vmName = vmName;

        // Inflated with attachToRoot false, so the view is not added to navHostContainer here and
        // the caller decides when to add it.
        rootView = activity.getLayoutInflater().inflate(R.layout.fragment_diagnostics,
                activity.navHostContainer, false);
        MaterialToolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(activity, (byte) 0));
        rootView.findViewById(R.id.export_diagnostics)
                .setOnClickListener(new ActivityClickListener(activity, vmName, (byte) 0));
        rootView.findViewById(R.id.repair_vm).setOnClickListener(new DiagnosticsClickListener(this, (byte) 0));

        View details = rootView.findViewById(R.id.diagnostic_details);
        ((ImageView) details.findViewById(R.id.setting_icon)).setImageResource(R.drawable.ic_settings_info);
        ((TextView) details.findViewById(R.id.setting_title)).setText(R.string.diagnostics_view_details);
        ((TextView) details.findViewById(R.id.setting_summary)).setText(R.string.diagnostics_details_summary);
        // This and the repair button share one listener class on this page and are told apart by
        // the byte tag, 0 for repair and 1 for details.
        details.setOnClickListener(new DiagnosticsClickListener(this, (byte) 1));
    }

    @Override
    public final void refresh() {
        if (closed) return;
        DeviceProfile vm = VmRepository.getInstance(activity).getVm(vmName);
        boolean busy = RuntimeManager.getInstance(activity).busy;
        // Repair is offered only when the named VM still exists and the runtime is not busy.
        rootView.findViewById(R.id.repair_vm).setEnabled(vm != null && !busy);
        ((TextView) rootView.findViewById(R.id.target_vm)).setText(
                vm == null ? activity.getString(R.string.diagnostics_target_none)
                        : activity.getString(R.string.diagnostics_target_vm, vm.displayName));
        refreshStatus();
    }

    @Override
    public final View getView() {
        return rootView;
    }

    @Override
    public final void close() {
        closed = true;
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    // Refreshes the status at most once every 1.5 s while the dialog is shown.
    public final void refreshStatus() {
        long now = SystemClock.elapsedRealtime();
        // With lastRefreshTime 10000 ms, a call at 11000 returns because 1000 < 1500, while a call
        // at 11600 proceeds; the != 0 test lets the very first call through.
        if (dialog == null || refreshing || closed || (now - lastRefreshTime < 1500 && lastRefreshTime != 0))
            return;
        // Set before dispatch so that a second call cannot start an overlapping job.
        refreshing = true;
        lastRefreshTime = now;
        DispatchTask task = new DispatchTask(this, (byte) 0);
        ZipExportTask onFinish = new ZipExportTask(this, dialog, (byte) 0);
        // The dialog reference is captured now, so a later change to the field does not change
        // which dialog the finish handler gets.
        activity.runInBackground(task, onFinish);
    }

}
