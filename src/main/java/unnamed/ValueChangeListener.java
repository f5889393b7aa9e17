/*
 * Receives a new float value for an index.
 */
package unnamed;

public interface ValueChangeListener {
    void onValueChanged(int index, float value);
}
