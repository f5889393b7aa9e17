/*
 * Sort key for device profiles: mode 3 returns updatedAt, and every other mode returns createdAt.
 */
package unnamed;

import java.util.function.ToLongFunction;

/** Time key of the VM list: mode 3 last update, mode 4 creation. */
public final class TimestampKey implements ToLongFunction<DeviceProfile> {
    public final byte mode;

    public TimestampKey(byte mode) {
        this.mode = mode;
    }

    @Override
    public long applyAsLong(DeviceProfile profile) {
        return mode == 3 ? profile.updatedAt : profile.createdAt;
    }
}
