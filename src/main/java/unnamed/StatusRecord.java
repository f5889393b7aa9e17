/*
 * Keeps a launch's display settings fixed except for the VM root, which is bound later and is
 * volatile so that other threads see the new value.
 */
package unnamed;

import java.io.File;

/**
 * The guest stream of one launch as DisplayProfile worked it out: size, density, frame rate, orientation lock, the
 * launch's random stream id, the graphics tier asked for, the mode applied (1 GPU, 2 CPU) and the screen region.
 */
public final class StatusRecord {
    public final int width;
    public final int height;
    public final int dpi;
    public final int fps;
    public final int lockFlag;
    public final long timestamp;
    public final long launchId;
    public final int tier;
    public final int mode;
    public final OrientationHelper region;
    public volatile File root;

    public StatusRecord(int width, int height, int dpi, int fps, int lockFlag, long streamId, int tier, int mode, OrientationHelper region) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.fps = fps;
        this.lockFlag = lockFlag;
        // timestamp and launchId both take the same stream id.
        this.timestamp = streamId;
        this.launchId = streamId;
        this.tier = tier;
        this.mode = mode;
        this.region = region;
    }

    /** Binds the record to the VM root it is launched in. */
    public StatusRecord updateFile(File vmRoot) {
        // Returns the same record so the call can be chained onto construction.
        root = vmRoot;
        return this;
    }

    /** The stream lines of the version file: width, height, density, frame rate, lock, stream id, mode. */
    public String describe() {
        // Tier and region are left out, and each value ends with a newline. Example: 1080, 1920,
        // 320, 60, 0, id 42 and mode 1 give 1080\n1920\n320\n60\n0\n42\n1\n.
        return width + "\n" + height + "\n" + dpi + "\n" + fps + "\n" + lockFlag + "\n" + timestamp + "\n" + mode + "\n";
    }
}
