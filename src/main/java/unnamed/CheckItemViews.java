/*
 * Parts are typed as Object, and each user casts a part to the view type of its row layout.
 */
package unnamed;

/**
 * The views of one card in the environment lists: the card and four parts. A check row holds its action button,
 * state symbol, summary and title; a setup row holds its two step rows, the sequence hint and the divider.
 */
public final class CheckItemViews {
    /**
     * Must be a View, because CheckItemHolder casts it to build its item view.
     */
    public final Object card;
    public final Object action;
    public final Object stateIcon;
    public final Object summary;
    public final Object title;

    public CheckItemViews(Object card, Object action, Object stateIcon, Object summary, Object title) {
        this.card = card;
        this.action = action;
        this.stateIcon = stateIcon;
        this.summary = summary;
        this.title = title;
    }
}
