/*
 * The spinner's view of its popup: the prompt text, the dropdown width, and showing it with a text
 * direction and alignment.
 */
package unnamed;

/** The popup a {@link DropdownSpinner} shows its items in. */
public interface PopupPresenter {
    void setPromptText(CharSequence prompt);

    CharSequence getPromptText();

    void showPopup(int textDirection, int textAlignment);

    void setDropDownWidth(int width);
}
