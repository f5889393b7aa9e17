/*
 * Binds GpuService as the app would, by registering the binder returned from onBind with the
 * application shadow and connecting through GpuServiceConnection. It then calls each proxy method
 * against that binder. Session ids decide the outcomes: start fails, attachSurface accepts only a
 * newer surface, destroy from a non-owner is ignored, and stop clears the session and later ends
 * the process.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.dalbelix.app.hardware.gpu.GpuService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** The GPU service, bound as the app binds it, answers its five transactions through the proxy and stub. */
@RunWith(RobolectricTestRunner.class)
public class GpuServiceBindingTest {

    @Test
    public void proxyDrivesTheBoundServiceThroughItsFiveCalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GpuService service = Robolectric.buildService(GpuService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, GpuService.class));
        // Registering the binder makes bindService hand this exact object to the connection
        // instead of a default one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpuService.class), binder);
        // 42L is the session id used throughout the test, and the error callback ignores failures.
        GpuServiceConnection connection = new GpuServiceConnection(app, app.getFilesDir(), 42L, e -> { });
        assertTrue(app.bindService(new Intent(app, GpuService.class), connection.serviceConnection,
                Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE));
        // Idling delivers onServiceConnected, which completes connectionFuture.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service.binder, connection.connectionFuture.get()); // same process: the stub itself

        GpuServiceProxy proxy = new GpuServiceProxy();
        // The proxy is pointed at the binder directly rather than taken from the connection.
        proxy.remote = binder;
        // Start is refused: Robolectric's lstat reports the missing socket path as an existing non-socket file.
        assertThrows(IllegalStateException.class,
                () -> proxy.start(42L, new File(app.getFilesDir(), "vm1/gpu").getPath(), 1280, 720, 320, 60, false));
        assertFalse(service.nativeStarted);
        service.sessionId = 42L; // what a begun session leaves
        service.nativeStarted = true;
        // Surface 1 is accepted because the service holds no surface yet.
        assertTrue(proxy.attachSurface(42L, 1L, null));
        assertFalse(proxy.attachSurface(42L, 1L, null)); // not newer than the surface already taken
        assertEquals(0, proxy.getState(42L));              // the stand-in core reports nothing alive
        // Clears earlier kill records, so wasKilled reflects only calls made after this line.
        ShadowProcess.clearKilledProcesses();
        proxy.destroy(41L);                                // not the owner: the process stays
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        proxy.stop(42L);
        assertEquals(0L, service.sessionId);
        // The kill is posted with a delay on the main looper, and advancing 100 ms of looper time
        // lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ShadowProcess.wasKilled(Process.myPid())); // the GPU process ends itself after a stop
    }
}
