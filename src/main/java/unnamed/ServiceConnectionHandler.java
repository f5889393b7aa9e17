/*
 * Turns Android binding callbacks into outcomes on a shared GpuServiceConnection. A successful
 * connection completes its connectionFuture with an IGpuService. A died, null or disconnected
 * binding passes an IllegalStateException to setFailure.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.concurrent.CompletableFuture;

public final class ServiceConnectionHandler implements ServiceConnection {

    public final GpuServiceConnection session;

    public ServiceConnectionHandler(GpuServiceConnection connection) {
        session = connection;
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        IllegalStateException e = new IllegalStateException(StringDecoder.decode(new byte[]{},
                ""));
        session.setFailure(e);
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        IllegalStateException e = new IllegalStateException(StringDecoder.decode(new byte[]{},
                ""));
        session.setFailure(e);
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        GpuServiceConnection session = this.session;
        try {
            // The death recipient is linked before the closed check. If linking throws
            // RemoteException, the catch handles it like a failed connection.
            binder.linkToDeath(new BinderDeathRecipient(this), 0);
            // A session already closed gets no service, and connectionFuture is left incomplete.
            if (session.closed.get()) return;

            CompletableFuture f = session.connectionFuture;
            // Use the local implementation when the binder lives in this process, otherwise wrap it in a proxy
            IInterface local = binder.queryLocalInterface(StringDecoder.decode(new byte[]{}, ""));
            IGpuService service;
            if (local != null && local instanceof IGpuService) {
                service = (IGpuService) local;
            } else {
                GpuServiceProxy proxy = new GpuServiceProxy();
                service = proxy;
                // The binder is set before the future completes, so no caller receives a proxy
                // without its remote.
                proxy.remote = binder;
            }
            f.complete(service);
        } catch (RemoteException e) {
            // closeFuture is completed before the failure is recorded.
            session.closeFuture.complete(null);
            session.setFailure(e);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        IllegalStateException e = new IllegalStateException(StringDecoder.decode(new byte[]{},
                ""));
        session.setFailure(e);
    }
}
