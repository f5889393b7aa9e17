/*
 * RecyclerView holder binding one check row's views to the adapter that created it.
 */
package unnamed;

/** A row of the environment checks. */
public final class CheckItemHolder extends BaseCardHolder {
    public final HomeListAdapter owner;
    public final CheckItemViews views;

    public CheckItemHolder(HomeListAdapter owner, CheckItemViews views) {
        // The card becomes the holder's itemView, so views.card must be a View or this cast
        // throws.
        super((android.view.View) views.card);
        this.owner = owner;
        this.views = views;
    }
}
