/*
 * Lets a single lambda act as a LiveData Observer, because onChanged forwards every value
 * unchanged to applyResults.
 */
package unnamed;

import androidx.lifecycle.Observer;

/** An observer of the app's LiveData values, handed to the multi-kind handlers as {@link #applyResults}. */
public interface ManagerListener extends Observer<Object> {
    void applyResults(Object value);

    @Override
    default void onChanged(Object value) {
        applyResults(value);
    }
}
