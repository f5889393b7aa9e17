/*
 * One click listener class serves several MainActivity buttons and picks its action from the
 * actionType byte given at construction. Type 3 navigates, type 4 stops a package transfer, and
 * every other value, including 0, 1, 2 and 5, goes back.
 */
package unnamed;

import android.os.CancellationSignal;
import android.view.View;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

public final class NavigationClickListener implements View.OnClickListener {
    public final byte actionType;
    public final MainActivity activity;

    public NavigationClickListener(MainActivity activity, byte actionType) {
        this.actionType = actionType;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        byte b = this.actionType;
        MainActivity activity = this.activity;
        switch (b) {
            case 3:
                activity.navigateTo(StringDecoder.decode(new byte[]{}, ""), null);
                break;
            case 4:
                PackageScanViewModel transferState = activity.installViewModel;
                CancellationSignal cancellationSignal = transferState.cancelSignal;
                // With no transfer running there is no signal, so only the button is disabled.
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                    androidx.lifecycle.MutableLiveData statusData = transferState.statusData;
                    // The status text changes to the stopping message at once, before the transfer
                    // has actually ended.
                    statusData.setValue(AppResources.sAppContext.getString(R.string.package_transfer_stopping, new Object[0]));
                }
                // The button is disabled whether or not a signal existed, so repeated taps do
                // nothing.
                view.setEnabled(false);
                break;
            case 0:
            case 1:
            case 2:
            case 5:
            default:
                activity.handleBack();
                break;
        }
    }
}
