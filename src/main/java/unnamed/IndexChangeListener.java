/*
 * Callback reporting a newly chosen index.
 */
package unnamed;

public interface IndexChangeListener {
    void onIndexChanged(int index);
}
