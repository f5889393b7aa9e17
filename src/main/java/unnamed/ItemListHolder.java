/*
 * Keeps the adapter's item list; CheckItemDiffCallback decides item and content equality, and the
 * resulting changes go to the adapter through AdapterListUpdateCallback.
 */
package unnamed;

import androidx.recyclerview.widget.AdapterListUpdateCallback;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.RecyclerView;

/** The environment checks shown by a list adapter, diffed in the background when a new list arrives. */
public final class ItemListHolder extends AsyncListDiffer<Object> {

    public ItemListHolder(RecyclerView.Adapter adapter) {
        super(new AdapterListUpdateCallback(adapter), new AsyncDifferConfig.Builder<>(new CheckItemDiffCallback()).build());
    }
}
