/*
 * A mutable holder with no synchronisation, whose fields different users read and write; nothing
 * here limits which user touches which field.
 */
package unnamed;

/**
 * Holds one object for its users: a state list entry's value (StateListParser), a sheet's behavior and its
 * settling flag (TaskDispatcher kind 22: 2 while a settle is pending, cleared when the posted settle runs).
 */
public final class BehaviorHolder {
    public Object value;
    public Object behavior;
    public byte settlingState;
}
