/*
 * The result is returned as a plain Object, and checked exceptions may be thrown.
 */
package unnamed;

/** Work run on a background thread; its result goes to a {@link TaskResultCallback} on the main thread. */
public interface ProgressCallback {
    Object run() throws Exception;
}
