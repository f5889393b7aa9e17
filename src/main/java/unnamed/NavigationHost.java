/*
 * Holds the selection listener as an untyped Object that its owner sets.
 */
package unnamed;

/** A navigation bar and the listener told of its item selections. */
public final class NavigationHost {
    public Object itemSelectedListener;
}
