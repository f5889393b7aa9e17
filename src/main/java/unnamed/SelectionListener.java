/*
 * Declares the callback a toggle group uses to report one button's checked change.
 */
package unnamed;

/** Told when a button of a toggle group is checked or unchecked. */
public interface SelectionListener {
    void onSelectionChanged(int checkedId, boolean isChecked);
}
