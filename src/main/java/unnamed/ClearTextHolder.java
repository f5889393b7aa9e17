/*
 * editText is set by the holder's user before a clear; onTextCleared is the subclass's hook.
 */
package unnamed;

import android.widget.EditText;

/** A text field's clear-text end icon: clears the field, then tells the icon. */
public abstract class ClearTextHolder {
    public EditText editText;

    public abstract void onTextCleared();
}
