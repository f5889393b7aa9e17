/*
 * Holds an edit text together with a kind byte; the shown code gives it no methods.
 */
package unnamed;

import android.widget.EditText;

/** Emoji support of an edit text. */
public final class EditTextHelper {
    public final EditText editText;
    public final byte kind;

    public EditTextHelper(EditText editText, byte kind) {
        this.editText = editText;
        this.kind = kind;
    }
}
