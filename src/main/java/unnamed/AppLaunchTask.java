/*
 * Loads the app list for the panel's VM and hands the outcome back to the panel. run() calls
 * AppInstaller.reloadApps when finishAfter is true and loadApps otherwise, and stores any
 * exception in the returned AppLaunchResult instead of throwing it. accept() takes such a result
 * and updates the panel from it: the app list, the list view and the status line, plus a refresh
 * when finishAfter is false.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

public final class AppLaunchTask implements ProgressCallback, TaskResultCallback {
    public final QuickLaunchPanel host;
    public final boolean finishAfter;

    public AppLaunchTask(QuickLaunchPanel quickLaunchPanel, boolean finishAfter) {
        this.host = quickLaunchPanel;
        this.finishAfter = finishAfter;
    }

    @Override
    public void accept(Object obj) {
        AppLaunchResult result = (AppLaunchResult) obj;
        QuickLaunchPanel panel = this.host;
        // The loading flag is cleared before the closed check, so a panel that was closed never
        // stays marked as loading.
        panel.loading = false;
        if (panel.closed) {
            return;
        }
        // When loading fails, apps stays null, so the old list is kept and rebuilt next to the
        // error text.
        if (result.apps != null) {
            panel.apps = result.apps;
        }
        panel.rebuildList();
        TextView textView = panel.rootView.findViewById(R.id.launch_status);
        textView.setVisibility(result.error == null ? View.GONE : View.VISIBLE);
        Exception error = result.error;
        if (error != null) {
            textView.setText(MainActivity.describeError(error));
        }
        if (this.finishAfter) {
            return;
        }
        panel.refresh();
    }

    @Override
    public Object run() {
        QuickLaunchPanel panel = this.host;
        String str = panel.vmId;
        AppLaunchResult result = new AppLaunchResult();
        MainActivity activity = panel.activity;
        boolean forced = this.finishAfter;
        try {
            result.apps = forced ? AppInstaller.reloadApps(activity, str) : AppInstaller.loadApps(activity, str);
        } catch (Exception e) {
            result.error = e;
        }
        return result;
    }
}
