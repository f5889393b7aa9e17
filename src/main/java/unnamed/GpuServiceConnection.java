/*
 * Manages one bound session with the GPU service for a worker thread: connect() binds, waits for
 * the remote interface, starts the session and, once the capability bit is set, schedules a 250 ms
 * periodic check on a single-thread executor. Surface changes and sync requests are funnelled
 * through that same executor, so they run one at a time in submission order. The sequence counter,
 * pendingSurface slot, failure reference and closed flag are shared between callers and executor
 * tasks. The first failure is kept and reported once to the listener after startup. close() is
 * idempotent and ends the remote session, the binding and the executor.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.dalbelix.app.hardware.gpu.GpuService;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** Binding to the GPU service */
public final class GpuServiceConnection implements AutoCloseable {
    /**
     * Written by connect() from the future's result; volatile because executor tasks and close()
     * read it from other threads.
     */
    public volatile IGpuService remoteService;
    public final Context context;
    public final long token;
    public final File statusFile;
    /**
     * Single-threaded, so scheduled checks, surface dispatches and sync tasks never run
     * concurrently and queued tasks run in submission order.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory((byte) 2));
    public final CompletableFuture connectionFuture = new CompletableFuture();
    public final CompletableFuture closeFuture = new CompletableFuture();
    /**
     * Holds the first failure only; later failures are ignored by setFailure().
     */
    public final AtomicReference failure = new AtomicReference();
    public final AtomicBoolean closed = new AtomicBoolean();
    public final AtomicBoolean errorReported = new AtomicBoolean();
    /**
     * Set while a surface dispatch task is queued, so repeated setSurface() calls enqueue at most
     * one task.
     */
    public final AtomicBoolean updatePending = new AtomicBoolean();
    /**
     * Bumped by every setSurface() and awaitSync(), so each queued operation carries a newer
     * number than earlier ones.
     */
    public final AtomicLong sequence = new AtomicLong();
    public final ErrorListener errorCallback;
    /**
     * Latest surface waiting to be sent; a newer one replaces it and the replaced one is closed.
     */
    public final AtomicReference pendingSurface = new AtomicReference();
    public final ServiceConnectionHandler serviceConnection = new ServiceConnectionHandler(this);
    /**
     * Bit 1 must be set for the session to count as started; cleared to 0 on failure or close.
     */
    public volatile int capabilities;
    public volatile boolean isReady;
    /**
     * Not volatile: it is written by connect() on the connecting thread and by close().
     */
    public boolean isBound;

    public GpuServiceConnection(Context context, File file, long token, ErrorListener errorListener) {
        // The application context is kept so the binding does not hold a shorter-lived context
        // such as an activity.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
        this.token = token;
        this.statusFile = new File(file, StringDecoder.decode(new byte[]{}, ""));
        this.errorCallback = errorListener;
    }

    /**
     * Factory method to connect to the service
     *
     * @param context The Android context
     * @param file The working directory
     * @param statusRecord Record containing status information
     * @param errorListener Receives failures reported after the connection is ready
     * @return The active GpuServiceConnection, or null when called on the main thread
     */
    public static GpuServiceConnection connect(Context context, File file, StatusRecord statusRecord, ErrorListener errorListener) throws RemoteException, InterruptedException, ExecutionException, TimeoutException
        {
            // connect() blocks for up to 15 seconds on the binding, so it refuses to run on the
            // main thread and returns null instead of throwing.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
                return null;
            }
            GpuServiceConnection connection = new GpuServiceConnection(context, file, statusRecord.timestamp, errorListener);
            try {
                boolean verified = NativeLibraryVerifier.verifyNativeLibrary(connection.context);
                Intent intent = new Intent(connection.context, GpuService.class);
                connection.isBound = connection.context.bindService(intent, connection.serviceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
                if (!connection.isBound) {
                    throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""));
                }
                // Waits for the service connection handler to complete the future; a failure
                // completed through setFailure() surfaces here as an ExecutionException.
                connection.remoteService = (IGpuService) connection.connectionFuture.get(15L, TimeUnit.SECONDS);
                connection.remoteService.start(statusRecord.timestamp, new File(file, StringDecoder.decode(new byte[]{}, "")).toString(), statusRecord.width, statusRecord.height, statusRecord.dpi, statusRecord.fps, verified);
                connection.capabilities = connection.remoteService.getState(statusRecord.timestamp);
                // For example a state of 6 has bit 1 clear, so startup fails and the catch block
                // closes the connection.
                if ((connection.capabilities & 1) == 0) {
                    throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""));
                }
                connection.isReady = true;
                // Failures before isReady are not passed to the error listener, so one that
                // arrived during startup is thrown from here instead.
                if (connection.failure.get() != null) {
                    throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""), (Throwable) connection.failure.get());
                }
                connection.executor.scheduleWithFixedDelay(new FileCheckTask(connection, (byte) 0), 250L, 250L, TimeUnit.MILLISECONDS);
                return connection;
            } catch (Exception e) {
                // Any startup failure releases the binding and remote session before the exception
                // is rethrown to the caller.
                connection.close();
                throw e;
            }
        }

    /**
     * Queues a copy of the given surface for the remote GPU state
     *
     * @param surface The new Surface, or null
     */
    public final void setSurface(Surface surface) {
        // After close or a recorded failure, surface changes are dropped silently; an invalid
        // non-null surface is also ignored.
        if (closed.get() || failure.get() != null) {
            return;
        }
        Surface newSurface;
        if (surface != null) {
            if (!surface.isValid()) {
                return;
            }
            Parcel parcel = Parcel.obtain();
            try {
                // Writing and re-reading through a Parcel yields a separate Surface object that
                // the pending operation owns and later closes, independent of the caller's
                // instance.
                surface.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                newSurface = Surface.CREATOR.createFromParcel(parcel);
            } finally {
                parcel.recycle();
            }
        } else {
            // A null surface is still queued, so the remote side can be told the surface is gone.
            newSurface = null;
        }
        PendingSurface pendingOperation = new PendingSurface(this.sequence.incrementAndGet(), newSurface);
        PendingSurface replacedOperation = (PendingSurface) this.pendingSurface.getAndSet(pendingOperation);
        if (replacedOperation != null) {
            replacedOperation.close();
        }
        dispatchPendingSurface();
    }

    /**
     * Sends the latest pending surface through the executor, or discards it if the connection is
     * closed.
     */
    public final void dispatchPendingSurface() {
        if (this.closed.get()) {
            PendingSurface pending = (PendingSurface) this.pendingSurface.getAndSet(null);
            if (pending != null) {
                pending.close();
            }
        } else if (this.updatePending.compareAndSet(false, true)) {
            try {
                this.executor.execute(new FileCheckTask(this, (byte) 1));
            } catch (RejectedExecutionException e) {
                this.updatePending.set(false);
                PendingSurface pending = (PendingSurface) this.pendingSurface.getAndSet(null);
                if (pending != null) {
                    pending.close();
                }
                if (!this.closed.get()) {
                    setFailure(e);
                }
            }
        }
    }

    /**
     * Records the first failure, fails a still-pending connect(), and notifies the listener at
     * most once, only after startup and before close.
     */
    public final void setFailure(Exception exception) {
        this.capabilities = 0;
        AtomicReference failureRef = this.failure;
        // Loops until either this exception is stored or another failure is already present, so
        // the first stored exception wins.
        while (!failureRef.compareAndSet(null, exception)) {
            if (failureRef.get() != null) {
                break;
            }
        }
        // Has no effect if connect() already received the service, since a completed future
        // ignores later completions.
        this.connectionFuture.completeExceptionally(exception);
        if (isReady && !this.closed.get() && this.errorReported.compareAndSet(false, true)) {
            Log.e(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), exception);
            this.errorCallback.accept(exception);
        }
    }

    /** Flushes pending updates; on failure cancels the remote session and returns false */
    public final boolean awaitSync() {
        // Once the remote session has ended there is nothing to sync.
        if (this.closeFuture.isDone()) {
            return false;
        }
        // A fresh sequence number supersedes any queued surface, which is closed rather than sent.
        long update = this.sequence.incrementAndGet();
        PendingSurface pendingOperation = (PendingSurface) this.pendingSurface.getAndSet(null);
        if (pendingOperation != null) {
            pendingOperation.close();
        }
        try {
            // Because the executor is single-threaded, this task runs only after all previously
            // queued work, and the caller waits at most 1 second for it.
            this.executor.submit(new RuntimeTask(this, update, (byte) 1)).get(1000L, TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception e) {
            setFailure(e);
            try {
                // On timeout or error the remote session is stopped and the close future is given
                // 250 ms before returning false.
                if (this.remoteService != null && !this.closeFuture.isDone()) {
                    this.remoteService.stop(this.token);
                }
            } catch (RemoteException remoteException) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), remoteException);
            }
            try {
                this.closeFuture.get(250L, TimeUnit.MILLISECONDS);
            } catch (Exception waitException) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), waitException);
            }
            // get() clears the interrupt flag when it throws InterruptedException, so it is
            // restored for the caller.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return false;
        }
    }

    @Override
    public final void close() {
        // Only the first call does the teardown; later calls return at once.
        if (this.closed.compareAndSet(false, true)) {
            this.capabilities = 0;
            // Stops the periodic check and interrupts running tasks so no further work reaches the
            // remote service.
            this.executor.shutdownNow();
            PendingSurface pendingOperation = (PendingSurface) this.pendingSurface.getAndSet(null);
            if (pendingOperation != null) {
                pendingOperation.close();
            }
            try {
                IGpuService service = this.remoteService;
                if (service != null) {
                    service.destroy(this.token);
                }
            } catch (Exception e) {
                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
            } finally {
                // Unbinding happens in finally so the binding is released even when destroy()
                // throws.
                if (this.isBound) {
                    this.context.unbindService(this.serviceConnection);
                    this.isBound = false;
                }
                // Waits up to 2 seconds only when a remote session was obtained; a failed bind has
                // nothing to wait for.
                if (this.remoteService != null) {
                    try {
                        this.closeFuture.get(2L, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
                    }
                }
            }
        }
    }
}
