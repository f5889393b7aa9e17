/*
 * One entry that a transfer could not handle: the entry's name and a string resource id for the
 * reason.
 */
package unnamed;

/** One entry a transfer could not handle, with the string resource telling why. */
public final class FailedItem {
    public final int reasonRes;
    public final String name;

    public FailedItem(int reasonRes, String name) {
        this.reasonRes = reasonRes;
        this.name = name;
    }
}
