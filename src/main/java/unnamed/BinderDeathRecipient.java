/*
 * When the remote binder dies, completes the owning connection's session close future with null,
 * then marks that session failed with an IllegalStateException.
 */
package unnamed;

public final class BinderDeathRecipient implements android.os.IBinder.DeathRecipient {
    public final ServiceConnectionHandler owner;

    public BinderDeathRecipient(ServiceConnectionHandler instance) {
        owner = instance;
    }

    @Override
    public final void binderDied() {
        ServiceConnectionHandler connection = owner;
        GpuServiceConnection session = connection.session;
        session.closeFuture.complete(null);
        session.setFailure(new IllegalStateException(StringDecoder.decode(new byte[]{}, "")));
    }
}
