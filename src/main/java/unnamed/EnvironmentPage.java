/*
 * Builds the environment screen once in its constructor and keeps it in step with the check
 * helper: status updates reach both adapters through one listener, onResume asks for a refresh
 * when due, and close() detaches the listener.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

/**
 * The environment page: the set-up steps (child and developer options) and the device checks, each with its
 * action, from {@link DeviceCheckHelper}'s status items.
 */
public final class EnvironmentPage implements Page {
    public final MainActivity activity;
    public final DeviceCheckHelper helper;
    public final View rootView;
    public final EnvironmentSetupAdapter setupAdapter;
    public final HomeListAdapter checksAdapter;
    public final ZipExportTask statusListener;

    public EnvironmentPage(MainActivity activity) {
        this.activity = activity;
        this.helper = DeviceCheckHelper.getInstance(activity);
        // Inflated with the container as parent for its layout params, but not attached to it.
        this.rootView = activity.getLayoutInflater().inflate(R.layout.fragment_environment, activity.navHostContainer, false);
        ((MaterialToolbar) rootView.findViewById(R.id.toolbar)).setNavigationOnClickListener(new NavigationClickListener(activity, (byte) 5));
        this.setupAdapter = new EnvironmentSetupAdapter(this);
        this.checksAdapter = new HomeListAdapter(this);
        RecyclerView list = rootView.findViewById(R.id.environment_list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // ConcatAdapter shows the set-up rows first, then the check rows, in one scrolling list.
        list.setAdapter(new ConcatAdapter(setupAdapter, checksAdapter));
        // One listener, ZipExportTask kind 1, receives the status items and feeds both adapters;
        // it is kept in a field so close() can remove the same instance.
        this.statusListener = new ZipExportTask(setupAdapter, checksAdapter, (byte) 1);
        helper.statusItems.observe(activity, statusListener);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onResume() {
        helper.refreshIfDue();
    }

    @Override
    public void close() {
        helper.statusItems.removeObserver(statusListener);
    }
}
