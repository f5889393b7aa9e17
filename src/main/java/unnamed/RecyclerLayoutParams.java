/*
 * RecyclerView layout params with a mutable pendingInvalidate flag and only the width and height
 * constructor.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/** A list row's layout parameters, marked when the row must be redrawn after a bind. */
public class RecyclerLayoutParams extends RecyclerView.LayoutParams {
    public boolean pendingInvalidate;

    public RecyclerLayoutParams(int width, int height) {
        super(width, height);
    }
}
