/*
 * Supplies a RecyclerView list of at most one card that holds a child step and a developer step,
 * both inflated from one layout. onCreateViewHolder inflates the card, looks up four required
 * child views and wraps them in a SetupItemHolder. If any of those views is absent, it throws with
 * that view's resource name.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.divider.MaterialDivider;
import com.dalbelix.app.x86_64.R;

public final class EnvironmentSetupAdapter extends RecyclerAdapterBase {
    public final EnvironmentPage callback;
    public CheckItem childItem;
    public CheckItem developerItem;

    public EnvironmentSetupAdapter(EnvironmentPage callback) {
        this.callback = callback;
    }

    @Override
    public final BaseCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_environment_setup, parent, false);
        // id is reassigned inside each lookup, so on failure it still holds the first view id that
        // was not found.
        int id;
        View child = FeatureFlags.findChildViewById(itemView, id = R.id.child_step);
        if (child != null) {
            VmRepository childBinding = VmRepository.bind(child);
            View dev = FeatureFlags.findChildViewById(itemView, id = R.id.developer_step);
            if (dev != null) {
                VmRepository devBinding = VmRepository.bind(dev);
                TextView sequenceHint = (TextView) FeatureFlags.findChildViewById(itemView, id = R.id.sequence_hint);
                if (sequenceHint != null) {
                    MaterialDivider divider = (MaterialDivider) FeatureFlags.findChildViewById(itemView, id = R.id.step_divider);
                    if (divider != null) {
                        return new SetupItemHolder(this, new CheckItemViews((MaterialCardView) itemView, childBinding, devBinding, sequenceHint, divider));
                    }
                }
            }
        }
        // Example: if only step_divider is missing, id holds R.id.step_divider and its full
        // resource name is appended to the exception message.
        String missingId = itemView.getResources().getResourceName(id);
        throw new NullPointerException(StringDecoder.decode(new byte[]{}, "").concat(missingId));
    }

    @Override
    public final int getItemCount() {
        // Shows zero or one item, depending only on childItem; developerItem has no effect on the
        // count.
        return childItem == null ? 0 : 1;
    }
}
