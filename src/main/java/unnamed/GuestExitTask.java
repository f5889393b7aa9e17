/*
 * Handles a guest process exit for RuntimeManager and ignores reports that no longer match the
 * current launch. If graphics startup was still pending, the exit is reported as a graphics
 * failure that carries the exit code. Otherwise services are shut down and the status shows a
 * clean or failed exit.
 */
package unnamed;

import com.dalbelix.app.x86_64.R;

public final class GuestExitTask implements Runnable {
    public final RuntimeManager host;
    public final long sessionId;
    public final long token;
    public final int exitCode;

    public GuestExitTask(RuntimeManager host, long sessionId, long token, int exitCode) {
        this.host = host;
        this.sessionId = sessionId;
        this.token = token;
        this.exitCode = exitCode;
    }

    @Override
    public void run() {
        RuntimeManager runtime = this.host;
        long sessionId = this.sessionId;
        long token = this.token;
        int exitCode = this.exitCode;
        StatusRecord launchSession = runtime.activeLaunch;
        // Stale reports are dropped: the generation must still equal sessionId, no process may be
        // attached, and the active launch's timestamp must equal token.
        if (runtime.generation.get() != sessionId || runtime.process != null || launchSession == null || launchSession.timestamp != token) {
            return;
        }
        DeviceProfile profile = runtime.activeRuntime;
        // An exit before the graphics session became ready goes to onGraphicsFailed, with the exit
        // code appended to the exception message, instead of the normal shutdown path.
        if (runtime.graphicsSession != null && !runtime.ready && profile != null) {
            runtime.onGraphicsFailed(VmRepository.getInstance(runtime.appContext)
                    .getConfigFile(profile.userId), profile, sessionId, token, new IllegalStateException(StringDecoder.decode(new byte[]{}, "") + exitCode));
            return;
        }
        try {
            runtime.shutdownServices();
            // Exit code 0 maps to the exited message; any other code, negative ones included, maps
            // to the failed message.
            runtime.setStatus(exitCode == 0 ? R.string.runtime_guest_exited : R.string.runtime_guest_failed, false);
        } catch (RuntimeException e) {
            runtime.appendLog(StringDecoder.decode(new byte[]{}, "") + e + StringDecoder.decode(new byte[]{}, ""));
            runtime.setStatus(R.string.runtime_stop_failed, false);
        }
    }
}
