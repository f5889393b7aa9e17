/*
 * The contract for a navigation item view: initialize binds the MenuItemData, then the enabled and
 * expanded states are pushed in.
 */
package unnamed;

/** A view showing one item of a navigation menu. */
public interface MenuItemView {
    void initialize(MenuItemData itemData);

    MenuItemData getItemData();

    void setEnabled(boolean enabled);

    void setExpanded(boolean expanded);

    void setOnlyShowWhenExpanded(boolean onlyShowWhenExpanded);
}
