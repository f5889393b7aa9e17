/*
 * A bound service that gives clients a GpuServiceStub and runs their tasks on one worker thread
 * with a queue of eight. Tasks submitted through runWithTimeout run one at a time on that thread,
 * which serialises their access to the mutable fields here. runWithTimeout accepts only callers
 * from this app's uid and waits up to 15 seconds. If it times out, it kills the process.
 */
package com.dalbelix.app.hardware.gpu;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import unnamed.GpuServiceStub;
import unnamed.NamedThreadFactory;
import unnamed.StringDecoder;

public final class GpuService extends Service {
   	
	/**
	 * Has one thread and a bounded queue. When the queue is full, submit throws
	 * RejectedExecutionException under the executor's default policy.
	 */
	public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8), new NamedThreadFactory((byte) 1));
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final GpuServiceStub binder = new GpuServiceStub(this);
    public long surfaceHandle;
    public boolean nativeStarted;
    public boolean windowAttached;
    /**
     * Marked volatile so that threads other than the worker see the id the tasks write.
     */
    public volatile long sessionId;

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }
    public final Object runWithTimeout(Callable task) {
        // Outside a binder transaction, getCallingUid returns this process's own uid, so local
        // calls pass the check.
        if (Binder.getCallingUid() != Process.myUid()) {
            throw new SecurityException(StringDecoder.decode(new byte[]{}, ""));
        }
        Future<Object> future = executor.submit(task);
        try {
            return future.get(15, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            Log.e(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""), e);
			// A task stuck past the timeout keeps the only worker thread busy, so the process is
			// killed instead of letting later tasks wait behind it.
			Process.killProcess(Process.myPid());
            throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""), e);
        } catch (InterruptedException interruptedException) {
            // Restores the interrupt flag that get cleared before it threw.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""), interruptedException);
        } catch (ExecutionException executionException) {
            Log.e(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""), executionException.getCause());
            // The task's own exception is logged and wrapped, so the caller sees the cause rather
            // than the ExecutionException.
            throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""), executionException.getCause());
        }
    }

    @Override
    public final void onDestroy() {
    	executor.shutdownNow();
    	// Killing the process stops native GPU state from outliving the service.
    	Process.killProcess(Process.myPid());
		super.onDestroy();
    }
}
