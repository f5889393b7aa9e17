/*
 * Shows a list of failed items as selectable text rows, one row per item. Each row is a plain
 * TextView built in code. When a row is bound, the adapter formats the item's name together with
 * the host activity's text for the item's reason resource.
 */
package unnamed;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbelix.app.x86_64.R;

import java.util.List;

public final class DetailsAdapter extends RecyclerAdapterBase {
	public final List items;
	public final int verticalPadding;
	public final SharedFilesPresenter host;

	public DetailsAdapter(SharedFilesPresenter host, List items, int verticalPadding) {
		this.items = items;
		this.verticalPadding = verticalPadding;
		this.host = host;
	}

	@Override
	public final int getItemCount() {
		return items.size();
	}

	@Override
	public final BaseCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		var view = new TextView(host.activity);
		// Integer division splits the padding between top and bottom, so two neighbouring rows are
		// spaced by about the full value: 16 gives 8 and 8, while 15 gives 7 and 7.
		int pad = verticalPadding / 2;
		view.setPadding(0, pad, 0, pad);
		view.setTextAppearance(R.style.TextAppearance_Material3_BodyMedium);
		view.setTextIsSelectable(true);
		return new SimpleViewHolder(view);
	}

	@Override
	public final void onBindViewHolder(BaseCardHolder holder, int position) {
		// The list is raw, so every entry must be a FailedItem or this cast throws
		// ClassCastException.
		var item = (FailedItem) items.get(position);
		((TextView) holder.itemView).setText(AppResources.sAppContext.getString(R.string.details_line, item.name, host.activity.getString(item.reasonRes)));
	}
}
