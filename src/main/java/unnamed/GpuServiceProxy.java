/*
 * Binder client proxy for the GPU service. Each call writes the interface token and then its
 * arguments in a fixed order, and sends them as a numbered transaction on remote: 1 start, 2
 * attachSurface, 3 getState, 4 stop, 5 destroy. All calls except destroy wait for the reply and
 * rethrow a remote exception through readException. Every parcel is recycled in finally.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

public final class GpuServiceProxy implements IGpuService {
    /**
     * Must be set before any call; every method transacts on it.
     */
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final void start(long handle, String name,
                           int width, int height,
                           int dpi, int fps, boolean nightMode)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The service checks this token before reading, and the values after it must be read
            // in exactly this order on the other side.
            data.writeInterfaceToken(StringDecoder.decode(new byte[] {}, ""));
            data.writeLong(handle);
            data.writeString(name);
            data.writeInt(width);
            data.writeInt(height);
            data.writeInt(dpi);
            data.writeInt(fps);
            // The boolean is sent as an int, 1 or 0.
            data.writeInt(nightMode ? 1 : 0);
            remote.transact(1, data, reply, 0);
            // Rethrows an exception raised in the service before the caller continues.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final boolean attachSurface(long handle, long displayId, Surface surface)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(StringDecoder.decode(new byte[] {}, ""));
            data.writeLong(handle);
            data.writeLong(displayId);
            // A leading 1 or 0 tells the service whether a Surface follows, so a null surface can
            // be sent.
            if (surface != null) {
                data.writeInt(1);
                surface.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            remote.transact(2, data, reply, 0);
            reply.readException();
            // Any nonzero int in the reply counts as true.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void stop(long handle) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(StringDecoder.decode(new byte[] {}, ""));
            data.writeLong(handle);
            // Transaction 4 is stop. Its code is higher than getState's 3, though getState is
            // declared after it.
            remote.transact(4, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final int getState(long handle) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(StringDecoder.decode(new byte[] {}, ""));
            data.writeLong(handle);
            remote.transact(3, data, reply, 0);
            reply.readException();
            // Returns the raw state int as the service sent it.
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void destroy(long handle) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(StringDecoder.decode(new byte[] {}, ""));
            data.writeLong(handle);
            // FLAG_ONEWAY sends the call without waiting. There is no reply parcel, so errors in
            // the service do not reach this caller.
            remote.transact(5, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
