package unnamed;

import android.os.IInterface;
import android.os.RemoteException;
import android.view.Surface;

/** Binder interface of the GPU service process (transactions 1 to 5: start, attachSurface, getState, stop, destroy). */
public interface IGpuService extends IInterface {
    /** Transaction 1: begins the GPU session of {@code handle} on the guest's render socket. */
    void start(long handle, String socketPath, int width, int height, int dpi, int fps, boolean vulkan) throws RemoteException;

    /** Transaction 2: hands the display surface over (a newer {@code sequence} only); false when not taken. */
    boolean attachSurface(long handle, long sequence, Surface surface) throws RemoteException;

    /** Transaction 3: status bits of the session (bit 0 alive, bit 1 window attached, bit 2 rendering). */
    int getState(long handle) throws RemoteException;

    /** Transaction 4: stops the session; the GPU process ends itself shortly after. */
    void stop(long handle) throws RemoteException;

    /** Transaction 5 (one-way): ends the GPU process if it still serves {@code handle}. */
    void destroy(long handle) throws RemoteException;
}
