/*
 * Maps a profile to a Boolean sort key. Boolean false orders before true, so the profile whose
 * userId equals id sorts first and all others keep their relative order.
 */
package unnamed;

import java.util.function.Function;

/** Sort key of the VM list: false (first) for the VM with the given id (mode 0 selected, mode 1 stored order). */
public final class MatchRank implements Function<DeviceProfile, Boolean> {
    public final String id;
    public final byte mode;

    public MatchRank(String id, byte mode) {
        this.id = id;
        this.mode = mode;
    }

    @Override
    public Boolean apply(DeviceProfile profile) {
        return !profile.userId.equals(id);
    }
}
