/*
 * A single untyped method, so one callback type can take any task's result.
 */
package unnamed;

/** Takes the result (or the exception) of a {@link ProgressCallback} on the main thread. */
public interface TaskResultCallback {
    void accept(Object result);
}
