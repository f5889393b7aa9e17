/*
 * JNI entry points for the native GPU session. The library is loaded in the static initializer
 * when the class is first used.
 */
package com.dalbelix.app.hardware.gpu;

import android.view.Surface;

import unnamed.StringDecoder;

final class GpuNative {
	static {
		System.loadLibrary(StringDecoder.decode(new byte[]{}, ""));
	}
	public static native String begin(long sessionId, String socketPath, String nativeLibraryDir, int callingPid, int width, int height, int dpi, int fps, boolean vulkan);
	public static native boolean window(Surface surface);
	public static native void shutdown();
	public static native int state();
}
