package unnamed;

import android.os.Trace;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.divider.MaterialDivider;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerAdapterBase {
    public final AdapterDataObservable mObservable = new AdapterDataObservable();
    public boolean mHasStableIds = false;
    public int mMode = 1;
    public final void notifyRangeChanged(int position, int itemCount) { mObservable.onItemRangeChanged(position, itemCount); }
    public void onViewRecycled(@NonNull BaseCardHolder holder) { }

    public final void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    public long getItemId(int position) {
        return -1L;
    }

    public int getItemViewType(int position) { return 0; }

    public void onViewDetachedFromWindow(@NonNull BaseCardHolder holder) { }

    public abstract int getItemCount();
    public final void tryBindViewHolderByDeadline(@NonNull BaseCardHolder holder, int position) {
        RecyclerAdapterBase root = holder.itemIcon;
        if (root == null) {
            holder.position = position;
            if (mHasStableIds) {
                holder.itemId = getItemId(position);
            }
            holder.flags = holder.flags & ~0x207 | 1;
            int traceState = TraceSupport.state;
            Trace.beginSection("RV OnBindView");
        }
        holder.itemIcon = this;
        onBindViewHolderByAbsoluteDeadline(holder, position, holder.getPayloads());
        if (root == null) {
            ArrayList payloads = holder.payloads;
            if (payloads != null) {
                payloads.clear();
            }
            holder.flags &= ~0x400;
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams instanceof RecyclerLayoutParams) {
                ((RecyclerLayoutParams) layoutParams).pendingInvalidate = true;
            }
            int traceState = TraceSupport.state;
            Trace.endSection();
        }
    }

    public boolean onFailedToRecycleView(@NonNull BaseCardHolder holder) {
        return false;
    }

    public void onViewAttachedToWindow(@NonNull BaseCardHolder holder) {
    }

    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
    }
    public final void notifyRangeInserted(int positionStart, int itemCount) {
        mObservable.onItemRangeInserted(positionStart, itemCount);
    }

    @NonNull
    public abstract BaseCardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType);

    public void onBindViewHolder(@NonNull BaseCardHolder holder, int position) {
        SetupItemHolder setupHolder = (SetupItemHolder) holder;
        SetupItemBinding binding = setupHolder.binding;
        View header = (TextView) binding.header;
        SetupRowBinding primaryRow = (SetupRowBinding) binding.primaryRow;
        SetupRowBinding secondaryRow = (SetupRowBinding) binding.secondaryRow;
        SetupItem item = setupHolder.item;
        // The header, divider and second row are only shown when a secondary entry exists
        header.setVisibility(item.secondary == null ? View.GONE : View.VISIBLE);
        ((MaterialDivider) binding.divider).setVisibility(item.secondary == null ? View.GONE : View.VISIBLE);
        ((LinearLayout) secondaryRow.root).setVisibility(item.secondary == null ? View.GONE : View.VISIBLE);
        setupHolder.bindRow(primaryRow, item.primary, RowKind.PRIMARY,
                StringDecoder.decode(new byte[]{7}, ""));
        ((TextView) primaryRow.label).setVisibility(item.secondary != null ? View.VISIBLE : View.GONE);
        SetupEntry secondary = item.secondary;
        if (secondary != null) {
            setupHolder.bindRow(secondaryRow, secondary, RowKind.SECONDARY,
                    StringDecoder.decode(new byte[]{117}, ""));
        }
    }
    public void onBindViewHolderByAbsoluteDeadline(@NonNull BaseCardHolder holder, int position,
                                                   @NonNull List payloads) {
        onBindViewHolder(holder, position);
    }

    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
    }

}
