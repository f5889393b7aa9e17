/*
 * Pairs a sheet wrapper with a byte kind: the two values a bottom sheet's state callback carries
 * for that wrapper.
 */
package unnamed;

/** A bottom sheet's state callback, made for a sheet wrapper. */
public final class BehaviorCallback {
    public final ContentInfoWrapper owner;
    public final byte kind;

    public BehaviorCallback(ContentInfoWrapper owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }
}
