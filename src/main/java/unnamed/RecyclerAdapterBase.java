/*
 * An abstract RecyclerView adapter whose default hooks do nothing and whose bind path fills a
 * setup row layout. tryBindViewHolderByDeadline prepares a holder that has no binding adapter yet,
 * records this adapter on it, then binds it. The payload overload ignores payloads and falls
 * through to the two-argument bind. That bind expects a SetupItemHolder: it fills a primary row
 * from the item's child entry and, when one exists, a secondary row from its developer entry.
 * Subclasses supply the item count and holder creation.
 */
package unnamed;

import android.os.Trace;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.divider.MaterialDivider;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerAdapterBase extends RecyclerView.Adapter<BaseCardHolder> {
    public int mMode = 1;
    public final void notifyRangeChanged(int position, int itemCount) { notifyItemRangeChanged(position, itemCount); }
    public void onViewRecycled(BaseCardHolder holder) { }

    public long getItemId(int position) {
        // The id used when stable ids are on and no override exists; -1 matches
        // RecyclerView.NO_ID.
        return -1L;
    }

    /**
     * Every position reports type 0, so all rows share one view type unless a subclass overrides
     * this.
     */
    public int getItemViewType(int position) { return 0; }

    public void onViewDetachedFromWindow(BaseCardHolder holder) { }

    public abstract int getItemCount();
    public final void tryBindViewHolderByDeadline(BaseCardHolder holder, int position) {
        // A null binding adapter marks the holder's first bind; only then are position, id and
        // flags set and a trace section opened.
        RecyclerAdapterBase root = holder.bindingAdapter;
        if (root == null) {
            holder.position = position;
            if (hasStableIds()) {
                holder.itemId = getItemId(position);
            }
            // Clears the 0x207 bits, then sets bit 0x1.
            holder.flags = holder.flags & ~0x207 | 1;
            Trace.beginSection("RV OnBindView");
        }
        holder.bindingAdapter = this;
        onBindViewHolder(holder, position, holder.getPayloads());
        if (root == null) {
            ArrayList payloads = holder.payloads;
            if (payloads != null) {
                payloads.clear();
            }
            // Clears bit 0x400 once the bind has finished.
            holder.flags &= ~0x400;
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams instanceof RecyclerLayoutParams) {
                ((RecyclerLayoutParams) layoutParams).pendingInvalidate = true;
            }
            // Closed under the same condition that opened it, so beginSection and endSection stay
            // paired.
            Trace.endSection();
        }
    }

    public boolean onFailedToRecycleView(BaseCardHolder holder) {
        return false;
    }

    public void onViewAttachedToWindow(BaseCardHolder holder) {
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    }
    public final void notifyRangeInserted(int positionStart, int itemCount) {
        notifyItemRangeInserted(positionStart, itemCount);
    }


    public abstract BaseCardHolder onCreateViewHolder(ViewGroup parent, int viewType);

    public void onBindViewHolder(BaseCardHolder holder, int position) {
        // Any holder that is not a SetupItemHolder makes this cast throw ClassCastException.
        SetupItemHolder setupHolder = (SetupItemHolder) holder;
        CheckItemViews binding = setupHolder.binding;
        View header = (TextView) binding.summary;
        VmRepository primaryRow = (VmRepository) binding.action;
        VmRepository secondaryRow = (VmRepository) binding.stateIcon;
        EnvironmentSetupAdapter item = setupHolder.callback;
        // The header, divider and second row are only shown when a secondary entry exists
        header.setVisibility(item.developerItem == null ? View.GONE : View.VISIBLE);
        ((MaterialDivider) binding.title).setVisibility(item.developerItem == null ? View.GONE : View.VISIBLE);
        ((LinearLayout) secondaryRow.context).setVisibility(item.developerItem == null ? View.GONE : View.VISIBLE);
        // The primary row is always bound, from the child entry.
        setupHolder.bind(primaryRow, item.childItem, SettingsDialogType.CHILD,
                StringDecoder.decode(new byte[]{7}, ""));
        ((TextView) primaryRow.prefs).setVisibility(item.developerItem != null ? View.VISIBLE : View.GONE);
        CheckItem secondary = item.developerItem;
        if (secondary != null) {
            setupHolder.bind(secondaryRow, secondary, SettingsDialogType.DEVELOPER,
                    StringDecoder.decode(new byte[]{117}, ""));
        }
    }
    @Override
    public void onBindViewHolder(BaseCardHolder holder, int position,
                                                   List payloads) {
        // Payloads are ignored, so a partial update rebinds the whole row.
        onBindViewHolder(holder, position);
    }

    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    }

}
