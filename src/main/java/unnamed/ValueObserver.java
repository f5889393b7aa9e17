/*
 * The default onChanged sends every LiveData value to checkFragmentView, so implementers write
 * only that one method.
 */
package unnamed;

import androidx.lifecycle.Observer;

/** Follows a dialog fragment's view owner, as {@link #checkFragmentView}. */
public interface ValueObserver extends Observer<Object> {
    void checkFragmentView(Object value);

    @Override
    default void onChanged(Object value) {
        checkFragmentView(value);
    }
}
