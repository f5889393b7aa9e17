package unnamed;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.dalbelix.app.hardware.HardwareManager;
import com.dalbelix.app.hardware.audio.HostAudioManager;
import com.dalbelix.app.hardware.camera.HostCameraManager;
import com.dalbelix.app.hardware.location.HostLocationManager;

import java.security.SecureRandom;

public final class StartupTask {
    public final byte mode;
    public final Context context;
    public final long timestamp;

    public StartupTask(byte mode, long timestamp, Context context) {
        this.mode = mode;
        this.context = context;
        this.timestamp = timestamp;
    }

    public final void run() {
        long t = this.timestamp;
        Context c = this.context;
        switch (mode) {
            case 0 -> {
                SecureRandom random = HardwareManager.secureRandom;
                Handler handler = HostLocationManager.handler;
                Context applicationContext = c.getApplicationContext();
                HostLocationManager.handler.post(new HostLocationTask((byte) 1, t, applicationContext));
            }
            case 1 -> {
                SecureRandom random = HardwareManager.secureRandom;
                Handler handler = HostAudioManager.handler;
                Application applicationContext = (Application) c.getApplicationContext();
                HostAudioManager.handler.post(new HostAudioTask(t, applicationContext));
            }
            default -> {
                SecureRandom random = HardwareManager.secureRandom;
                HostCameraManager manager = new HostCameraManager(c, t);
                HostCameraManager.instance = manager;
                try {
                    manager.start();
                    HostCameraManager.attach(c);
                    HostEvents.send(t,
                            StringDecoder.decode(new byte[]{}, ""),
                            manager.device == null
                                    ? StringDecoder.decode(new byte[]{}, "")
                                    : StringDecoder.decode(new byte[]{}, ""));
                } catch (RuntimeException e) {
                    // Clean up the camera manager before passing the failure on
                    HostCameraManager.release();
                    throw e;
                }
            }
        }
    }
}
