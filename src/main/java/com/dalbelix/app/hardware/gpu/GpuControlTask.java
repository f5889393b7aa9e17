/*
 * Runs one control action on the GPU service. Opcode 0 shuts the session down, and any other
 * opcode returns a status bit mask for it.
 */
package com.dalbelix.app.hardware.gpu;

import java.util.concurrent.Callable;

import unnamed.ErrorReporter;
import unnamed.GpuServiceStub;
import unnamed.StringDecoder;

public final class GpuControlTask implements Callable {
	
	public final byte opcode;
	public final GpuServiceStub stub;
	public final long sessionId;
	
	public GpuControlTask(GpuServiceStub stub, long sessionId, byte opcode) {
		this.opcode = opcode;
		this.stub = stub;
		this.sessionId = sessionId;
	}
	
	@Override
	public final Object call() {
		switch (opcode) {
			case 0: {
				GpuServiceStub stub = this.stub;
				long sessionId = this.sessionId;
				// A different id is refused only while a session is recorded. When the stored id
				// is 0, shutdown goes ahead for any id.
				if (sessionId != stub.service.sessionId && stub.service.sessionId != 0) {
					ErrorReporter.reportError(StringDecoder.decode(new byte[]{}, ""));
				}
				else {
					if (stub.service.nativeStarted) {
						GpuNative.shutdown();
					}
					stub.service.sessionId = 0;
					stub.service.windowAttached = false;
				}
				return null;
			}
			default: {
				GpuServiceStub stub = this.stub;
				long sessionId = this.sessionId;
				// A stale id, or no session at all, reports a status of 0.
				if (sessionId != stub.service.sessionId || stub.service.sessionId == 0) {
					return 0;
				}
				// Bit 0 mirrors native bit 0; when native bit 1 is set, bit 2 is set and bit 1 reports an attached window
				int state = GpuNative.state();
				// For example, native state 0b11 with a window attached gives 0b111, and native
				// state 0b10 with no window gives 0b100.
				int mask = (state & 0b1);
				if ((state & 0b10) != 0) {
					mask |= stub.service.windowAttached ? 0b10 : 0;
					mask |= 0b100;
				}
				return mask;
			}
		}
	}
}
