/*
 * Exposes an edit helper whose two hooks are called before and after a change of the text.
 */
package unnamed;

/** A text field's owner whose edit helper follows each change of the text (TextChangeListener kind 0). */
public interface Presenter {
    EditHelper getEditHelper();

    interface EditHelper {
        void onTextBefore();

        void onTextAfter();
    }
}
