/*
 * Receives Binder calls for a GPU session interface, reads each call's arguments from the Parcel
 * and hands the work to the wrapped GpuService by building a task object and running it through
 * runWithTimeout. Task results become the reply values for attachSurface and getState. Only
 * destroy acts directly: it accepts callers under this process's own uid and ends the process when
 * the given id matches the service's current sessionId.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

import com.dalbelix.app.hardware.gpu.GpuBeginTask;
import com.dalbelix.app.hardware.gpu.GpuControlTask;
import com.dalbelix.app.hardware.gpu.GpuService;
import com.dalbelix.app.hardware.gpu.GpuWindowTask;

public final class GpuServiceStub extends Binder implements IGpuService {
    public final GpuService service;

    public GpuServiceStub(GpuService service) {
        super();
        this.service = service;
        String descriptor = StringDecoder.decode(new byte[]{}, "");
        // Registering this object as its own local interface lets same-process callers get it back
        // from queryLocalInterface without marshalling.
        this.attachInterface(this, descriptor);
    }

    @Override
    public final void stop(long sessionId) {
        // Mode byte 0 selects the stop action on the control task; getState uses the same class
        // with mode 1.
        GpuControlTask task = new GpuControlTask(this, sessionId, (byte) 0);
        GpuService svc = this.service;
        svc.runWithTimeout(task);
        // The follow-up step is queued on the main handler 100 ms later, after runWithTimeout has
        // returned.
        svc.mainHandler.postDelayed(new HostStepTask((byte) 0), 100L);
    }

    @Override
    public final boolean attachSurface(long contextId, long surfaceHandle, Surface surface) {
        try {
            GpuService svc = this.service;
            GpuWindowTask task = new GpuWindowTask(this, contextId, surfaceHandle, surface);
            return (Boolean) svc.runWithTimeout(task);
        } finally {
            // Runs whether the task returns, times out or throws, so the received surface is
            // always released before the call ends.
            if (surface != null) {
                surface.release();
            }
        }
    }

    @Override
    public final void start(long contextId, String socketPath, int width, int height, int dpi, int refreshRate, boolean vulkan) {
        // Read here on the binder thread, where it reports the client of the current transaction;
        // the task receives it as a plain value.
        int pid = Binder.getCallingPid();
        GpuBeginTask task = new GpuBeginTask(this, contextId, socketPath, pid, width, height, dpi, refreshRate, vulkan);
        this.service.runWithTimeout(task);
    }

    @Override
    public final int getState(long contextId) {
        GpuControlTask task = new GpuControlTask(this, contextId, (byte) 1);
        // The boxed task result is unboxed, so the task must produce an Integer.
        return (Integer) this.service.runWithTimeout(task);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final void destroy(long expectedContextId) {
        int callingUid = Binder.getCallingUid();
        int myUid = android.os.Process.myUid();
        // Callers under any other uid are rejected before the id is even checked.
        if (callingUid != myUid) {
            throw new SecurityException(StringDecoder.decode(new byte[]{}, ""));
        }
        // Zero, negative or mismatched ids do nothing; with sessionId 7, an argument of 7 kills
        // the process and 0 never does.
        if (expectedContextId > 0 && expectedContextId == this.service.sessionId) {
            int myPid = android.os.Process.myPid();
            android.os.Process.killProcess(myPid);
        }
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String interfaceToken = StringDecoder.decode(new byte[]{}, "");
        // Only user-defined codes must carry the interface token; system codes such as
        // INTERFACE_TRANSACTION skip the check.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(interfaceToken);
        }
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString(interfaceToken);
            return true;
        }
        switch (code) {
            case 1:
                long contextId = data.readLong();
                String socketPath = data.readString();
                int width = data.readInt();
                int height = data.readInt();
                int dpi = data.readInt();
                int refreshRate = data.readInt();
                // Booleans travel as ints, so any nonzero value means true.
                boolean vulkan = (data.readInt() != 0);
                this.start(contextId, socketPath, width, height, dpi, refreshRate, vulkan);
                reply.writeNoException();
                return true;
            case 2:
                long contextId2 = data.readLong();
                long surfaceHandle = data.readLong();
                Parcelable.Creator<Surface> creator = Surface.CREATOR;
                Surface surface = null;
                // A leading int flag says whether a Surface follows; 0 leaves surface null, which
                // attachSurface handles.
                int hasSurface = data.readInt();
                if (hasSurface != 0) {
                    surface = creator.createFromParcel(data);
                }
                boolean result = this.attachSurface(contextId2, surfaceHandle, surface);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            case 3:
                long contextId3 = data.readLong();
                int status = this.getState(contextId3);
                reply.writeNoException();
                reply.writeInt(status);
                return true;
            case 4: {
                long sessionId = data.readLong();
                this.stop(sessionId);
                reply.writeNoException();
                return true;
            }
            case 5: {
                long expectedContextId = data.readLong();
                this.destroy(expectedContextId);
                return true;
            }
            default:
                // Unknown codes fall back to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
