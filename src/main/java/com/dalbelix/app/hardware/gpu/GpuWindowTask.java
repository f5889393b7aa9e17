/*
 * Hands a new surface to the native session, but only for the current session id and a handle
 * larger than the last one accepted. For example, if 5 is stored, a handle of 4 or 5 returns false
 * and 6 is accepted. The handle is stored before the native call, so a failed attach still uses it
 * up. windowAttached becomes true only when the native call succeeds with a non-null surface.
 */
package com.dalbelix.app.hardware.gpu;

import android.util.Log;
import android.view.Surface;

import java.util.concurrent.Callable;

import unnamed.GpuServiceStub;
import unnamed.StringDecoder;

public final class GpuWindowTask implements Callable {
	public final Surface surface;
	public final GpuServiceStub stub;
	public final long sessionId;
	public final long surfaceHandle;
	
	public GpuWindowTask(GpuServiceStub stub, long sessionId, long surfaceHandle, Surface surface) {
		this.stub = stub;
		this.surface = surface;
		this.sessionId = sessionId;
		this.surfaceHandle = surfaceHandle;
	}
	
	@Override
	public final Object call() {
		GpuServiceStub stub = this.stub;
		long sessionId = this.sessionId;
		long surfaceHandle = this.surfaceHandle;
		Surface surface = this.surface;
		if (sessionId != stub.service.sessionId || stub.service.sessionId == 0 || surfaceHandle <= stub.service.surfaceHandle) {
			return Boolean.FALSE;
		}
		stub.service.surfaceHandle = surfaceHandle;
		boolean result = GpuNative.window(surface);
		stub.service.windowAttached = (result && surface != null);
		if (!result) {
			Log.w(StringDecoder.decode(new byte[]{}, ""), new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(surfaceHandle).toString());
		}
		return result;
	}
}
