/*
 * One method, release, that takes and returns nothing.
 */
package unnamed;

/** Released once the operation run under it has finished (MediaTask kind 0). */
public interface ReleaseCallback {
    void release();
}
