/*
 * Ranks guest app entries by the position of their compositeKey in the profile's tags list.
 */
package unnamed;

import java.util.Comparator;

/** Orders a guest's apps with the ones on the VM's quick launch first, in the order they were added. */
public final class DeviceComparator implements Comparator<Object> {
    public final DeviceProfile profile;
    public final byte kind;

    public DeviceComparator(DeviceProfile profile, byte kind) {
        this.profile = profile;
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        int a = profile.tags.indexOf(((RecordEntry) first).compositeKey);
        int b = profile.tags.indexOf(((RecordEntry) second).compositeKey);
        // An entry missing from tags ranks after every listed one, and two missing entries compare
        // equal, so a stable sort keeps their order. With tags [b, a], a ranks 1, b ranks 0 and c
        // ranks last.
        if (a < 0) {
            a = Integer.MAX_VALUE;
        }
        if (b < 0) {
            b = Integer.MAX_VALUE;
        }
        return Integer.compare(a, b);
    }
}
