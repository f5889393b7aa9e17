/*
 * Adapts ActivityResultCallback: the default onActivityResult forwards to onResult, so
 * implementers write one method and can still be registered directly.
 */
package unnamed;

import androidx.activity.result.ActivityResultCallback;

/** An activity result handed to the app's multi-kind handlers as {@link #onResult}. */
public interface ResultCallback extends ActivityResultCallback<Object> {
    void onResult(Object result);

    @Override
    default void onActivityResult(Object result) {
        onResult(result);
    }
}
