/*
 * Writes each accepted value to the log at info level, tagged with the class's simple name;
 * String.valueOf turns null into the text "null".
 */
package unnamed;

import android.util.Log;

import java.util.function.Consumer;

/** Progress lines of a tree copy that nobody shows: they go to the log. */
public final class ProgressLogger implements Consumer<Object> {
    @Override
    public void accept(Object line) {
        Log.i(ProgressLogger.class.getSimpleName(), String.valueOf(line));
    }
}
