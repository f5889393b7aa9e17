/*
 * Wraps a list row view in the shared card holder base, with no extra binding.
 */
package unnamed;

import android.view.View;

/** A list row whose views the adapter binds itself. */
public final class SimpleViewHolder extends BaseCardHolder {

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
