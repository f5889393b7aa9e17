/*
 * Receives a GPU service failure that happens after the connection was ready.
 */
package unnamed;

/** Receives the failure of a GPU service connection after it was ready. */
public interface ErrorListener {
    void accept(Exception exception);
}
