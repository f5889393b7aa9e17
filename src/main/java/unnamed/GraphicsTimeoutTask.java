package unnamed;

import java.io.File;

public final class GraphicsTimeoutTask implements Runnable {
    public final RuntimeManager owner;
    public final File file;
    public final DeviceProfile listener;
    public final long delayMillis;
    public final long limitMillis;

    public GraphicsTimeoutTask(RuntimeManager owner, File file, DeviceProfile listener, long delayMillis, long limitMillis) {
        this.owner = owner;
        this.file = file;
        this.listener = listener;
        this.delayMillis = delayMillis;
        this.limitMillis = limitMillis;
    }

    @Override
    public final void run() {
        IllegalStateException e = new IllegalStateException(StringDecoder.decode(new byte[]{}, ""));
        this.owner.onGraphicsFailed(this.file, this.listener, this.delayMillis, this.limitMillis, e);
    }
}
