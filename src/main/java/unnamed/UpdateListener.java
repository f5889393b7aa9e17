/*
 * LiveData observer that maps each UpdateState to one summary string on the row. The cases are
 * tried in order: checking or no finished check yet, then failure, then an enabled newer version,
 * and otherwise no update.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

/** Shows the update check's state on the settings page's update row (only the official build has the row). */
public final class UpdateListener implements Observer<UpdateState> {
    public final SettingsPanel panel;
    public final MainActivity activity;
    public final boolean official;
    public final View row;

    public UpdateListener(SettingsPanel panel, MainActivity activity, boolean official, View row) {
        this.panel = panel;
        this.activity = activity;
        this.official = official;
        this.row = row;
    }

    @Override
    public void onChanged(UpdateState state) {
        // A null state or a build that is not official leaves the summary as it was.
        if (!official || state == null) {
            return;
        }
        TextView summary = row.findViewById(R.id.setting_summary);
        AppForegroundTracker tracker = panel.updateChecker;
        if (state.checking || state.version == 0L) {
            summary.setText(R.string.update_check_summary);
        } else if (state.failed) {
            summary.setText(R.string.update_check_failed);
        } else if (state.config.enabled && state.config.versionCode > tracker.sequence) {
            summary.setText(R.string.update_available_title);
        } else {
            summary.setText(R.string.update_none_available);
        }
    }
}
