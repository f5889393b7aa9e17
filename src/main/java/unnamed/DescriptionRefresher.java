/*
 * Single-method callback; implementers refresh the description when focusability changes.
 */
package unnamed;

/** Told when a view's focusability changed, to refresh how its content description is announced. */
public interface DescriptionRefresher {
    void refreshContentDescription();
}
