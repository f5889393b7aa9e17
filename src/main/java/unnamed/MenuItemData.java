/*
 * A mutable entry model. Items start visible and not checkable until setCheckable is called or the
 * visible field is changed.
 */
package unnamed;

/** One entry of a navigation menu: its title, visibility and whether it can be checked. */
public class MenuItemData {
    public CharSequence title;
    public boolean visible = true;
    public boolean checkable;

    public MenuItemData(CharSequence title) {
        this.title = title;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean isVisible() {
        return visible;
    }
}
