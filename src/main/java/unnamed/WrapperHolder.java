/*
 * Carries one ContentInfoWrapper, set once in the constructor and never replaced.
 */
package unnamed;

/** Holds the wrapper it was made for. */
public final class WrapperHolder {
    public final ContentInfoWrapper wrapper;

    public WrapperHolder(ContentInfoWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
