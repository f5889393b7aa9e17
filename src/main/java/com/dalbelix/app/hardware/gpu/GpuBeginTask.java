/*
 * Starts the native GPU session for the GpuService that the stub holds, after checking the
 * request. It refuses when native code has already started or the session id is not positive. It
 * also refuses a path that lacks the expected suffix or that resolves outside the service's files
 * directory. Any entry already at the path must be a socket. If every check passes, it marks
 * native as started and calls GpuNative.begin, and it records the session id only when begin
 * returns null.
 */
package com.dalbelix.app.hardware.gpu;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import unnamed.ErrorReporter;
import unnamed.GpuServiceStub;
import unnamed.StringDecoder;

public final class GpuBeginTask implements Callable {
	
	public final GpuServiceStub stub;
	public final int dpi;
	public final int callingPid;
	public final int width;
	public final int height;
	public final int fps;
	public final String path;
	public final long sessionId;
	public final boolean vulkan;
	
	public GpuBeginTask(GpuServiceStub stub, long sessionId, String path, int callingPid, int width, int height, int dpi, int fps, boolean vulkan) {
		this.dpi = dpi;
		this.path = path;
		this.stub = stub;
		this.callingPid = callingPid;
		this.vulkan = vulkan;
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.sessionId = sessionId;
	}
	
	@Override
	public final Object call() throws ErrnoException, IOException {
		GpuServiceStub stub = this.stub;
		long sessionId = this.sessionId;
		String path = this.path;
		int callingPid = this.callingPid;
		int width = this.width;
		int height = this.height;
		int dpi = this.dpi;
		int fps = this.fps;
		boolean vulkan = this.vulkan;
   		GpuService service = stub.service;
   		if (service.nativeStarted || sessionId <= 0L) {
   			ErrorReporter.reportError(StringDecoder.decode(new byte[]{}, ""));
   			return null;
   		}
   		if (path == null || !path.endsWith(StringDecoder.decode(new byte[]{}, ""))) {
   			ErrorReporter.reportInvalidArgument(StringDecoder.decode(new byte[]{}, ""));
   			return null;
   		}
		File socket = new File(path);
   		// Comparing canonical paths resolves ".." and symbolic links, and the added separator
   		// stops a sibling folder whose name merely starts with the files directory name from
   		// matching.
   		if (!socket.getCanonicalPath().startsWith(service.getFilesDir().getCanonicalPath() + File.separator)) {
   			ErrorReporter.reportInvalidArgument(StringDecoder.decode(new byte[]{}, ""));
   			return null;
   		}
		// Makes the socket's parent folders, which may not exist yet. The socket file itself is
		// left to native code.
		Files.createDirectories(socket.getParentFile().toPath());
		try {
			// An existing entry at the path must be a socket; a missing one is fine
   			if (!OsConstants.S_ISSOCK(Os.lstat(path).st_mode)) {
   				throw new IOException(StringDecoder.decode(new byte[]{}, ""));
   			}
		}
		catch (ErrnoException e) {
   			if (e.errno != OsConstants.ENOENT) {
   				throw e;
   			}
		}
   		// The flag is set before begin, so even a failed begin makes any later begin task stop at
   		// the nativeStarted check.
   		stub.service.nativeStarted = true;
		String result = GpuNative.begin(sessionId, path, stub.service.getApplicationInfo().nativeLibraryDir, callingPid, width, height, dpi, fps, vulkan);
   		if (result != null) {
   			ErrorReporter.reportError(result);
   			return null;
   		}
		// The session id is stored only on success, and the control and window tasks compare their
		// ids against it.
		stub.service.sessionId = sessionId;
		return null;
	}
}
