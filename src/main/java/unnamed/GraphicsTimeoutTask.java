package unnamed;

import java.io.File;

public final class GraphicsTimeoutTask implements Runnable {
    public final RuntimeManager owner;
    public final File file;
    public final DeviceProfile profile;
    public final long delayMillis;
    public final long limitMillis;

    public GraphicsTimeoutTask(RuntimeManager owner, File file, DeviceProfile profile, long delayMillis, long limitMillis) {
        this.owner = owner;
        this.file = file;
        this.profile = profile;
        this.delayMillis = delayMillis;
        this.limitMillis = limitMillis;
    }

    @Override
    public final void run() {
        IllegalStateException e = new IllegalStateException(StringDecoder.decode(new byte[]{}, ""));
        this.owner.onGraphicsFailed(this.file, this.profile, this.delayMillis, this.limitMillis, e);
    }
}
