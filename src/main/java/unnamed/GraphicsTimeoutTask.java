/*
 * Reports a graphics failure for one start attempt to the RuntimeManager. The file, profile,
 * generation and timestamp are passed through unchanged so the owner can match the failure to that
 * attempt, with an IllegalStateException carrying a decoded message.
 */
package unnamed;

import java.io.File;

public final class GraphicsTimeoutTask implements Runnable {
    public final RuntimeManager owner;
    public final File file;
    public final DeviceProfile profile;
    public final long generation;
    public final long timestamp;

    public GraphicsTimeoutTask(RuntimeManager owner, File file, DeviceProfile profile, long generation, long timestamp) {
        this.owner = owner;
        this.file = file;
        this.profile = profile;
        this.generation = generation;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        IllegalStateException e = new IllegalStateException(StringDecoder.decode(new byte[]{}, ""));
        this.owner.onGraphicsFailed(this.file, this.profile, this.generation, this.timestamp, e);
    }
}
