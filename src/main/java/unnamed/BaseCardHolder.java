/*
 * Holds the bind-time state of a list item: the adapter that binds it, its position (NO_POSITION,
 * -1, while unbound), its stable id (NO_ID, -1) and its flags.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The view holder of the app's lists, with the bind state its adapter keeps while it binds it. */
public class BaseCardHolder extends RecyclerView.ViewHolder {
    public RecyclerAdapterBase bindingAdapter;
    public int position = RecyclerView.NO_POSITION;
    public long itemId = RecyclerView.NO_ID;
    public int flags;
    public ArrayList payloads;

    public BaseCardHolder(View itemView) {
        super(itemView);
    }

    /** The partial-update payloads waiting for the next bind, none for a full bind. */
    public List getPayloads() {
        // Never returns null. A null payloads field reads as an empty immutable list, which means
        // a full bind; otherwise the live list itself is returned.
        return payloads == null ? Collections.emptyList() : payloads;
    }
}
