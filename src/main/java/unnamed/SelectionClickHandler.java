/*
 * Handles clicks on a home list entry for the QuickLaunchPanel that owns the adapter. Mode 0
 * toggles the entry's key in the VM's tag list, saves the VM and rebuilds the panel. Any other
 * mode asks the activity to launch that entry for the panel's VM.
 */
package unnamed;

import android.view.View;

import com.dalbelix.app.MainActivity;

import java.io.IOException;
import java.util.ArrayList;

public final class SelectionClickHandler implements View.OnClickListener {
    public final RecordEntry item;
    public final byte mode;
    public final HomeListAdapter state;

    public SelectionClickHandler(HomeListAdapter homeListAdapter, RecordEntry recordEntry, byte mode) {
        this.mode = mode;
        this.state = homeListAdapter;
        this.item = recordEntry;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        byte b = this.mode;
        RecordEntry recordEntry = this.item;
        HomeListAdapter homeListAdapter = this.state;
        switch (b) {
            case 0:
                QuickLaunchPanel quickLaunchPanel = (QuickLaunchPanel) homeListAdapter.owner;
                MainActivity mainActivity = quickLaunchPanel.activity;
                try {
                    // A missing VM leaves everything unchanged and returns quietly.
                    DeviceProfile vm = VmRepository.getInstance(mainActivity).getVm(quickLaunchPanel.vmId);
                    if (vm != null) {
                        ArrayList arrayList = vm.tags;
                        String str = recordEntry.compositeKey;
                        if (arrayList.contains(str)) {
                            arrayList.remove(str);
                        } else {
                            // The list holds at most 128 keys: with 128 already present, adding
                            // throws, and the catch below shows the error as a toast.
                            if (arrayList.size() >= 128) {
                                throw new IOException(StringDecoder.decode(new byte[]{}, ""));
                            }
                            // New keys go to the front, so the most recently added one comes
                            // first.
                            arrayList.add(0, str);
                        }
                        // The save happens before the rebuild, so the panel reflects the stored
                        // tags.
                        VmRepository.getInstance(mainActivity).saveVm(vm);
                        quickLaunchPanel.rebuildList();
                    }
                    return;
                } catch (Exception e) {
                    mainActivity.showToast(MainActivity.describeError(e));
                    return;
                }
            default:
                QuickLaunchPanel quickLaunchPanel2 = (QuickLaunchPanel) homeListAdapter.owner;
                quickLaunchPanel2.activity.requestLaunch(quickLaunchPanel2.vmId, recordEntry.compositeKey);
                return;
        }
    }
}
