/*
 * Runs one of two deferred power-related actions, chosen by which constructor built the task and
 * recorded in mode. Mode 0 is built from a Context. It first re-checks under HostPowerManager.lock
 * that its session token still matches. It then restarts the runtime's active instance if the
 * runtime is idle, on the expected generation and still alive; otherwise it clears
 * HostPowerManager.scheduled. Mode 1 is built from a RuntimeManager; it confirms the launch is
 * still current, records a timestamp, logs, and posts any start error message to the main handler.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.dalbelix.app.hardware.power.HostPowerManager;

public final class HostPowerTask implements Runnable {
   public final Object target;
   public final long token;
   public final String key;
   public final long requestId;
   public final byte mode;
   /**
    * Mode 1 constructor. Its argument order is token, requestId, key, unlike the Context
    * constructor. In run, token is compared with the runtime generation and requestId with the
    * active launch id.
    */
   public HostPowerTask(RuntimeManager runtime, long token, long requestId, String key) {
      this.mode = 1;
      this.target = runtime;
      this.token = token;
      this.requestId = requestId;
      this.key = key;
   }

   /**
    * Mode 0 constructor. Here requestId is what run compares with the runtime generation, while
    * token is matched against HostPowerManager.sessionId.
    */
   public HostPowerTask(Context context, long token, String key, long requestId) {
      this.mode = 0;
      this.target = context;
      this.token = token;
      this.key = key;
      this.requestId = requestId;
   }

   @Override
   public final void run() {
      switch (mode) {
         case 0: {
            Context context = (Context) target;
            long token = this.token;
            String key = this.key;
            long requestId = this.requestId;
            Object lock = HostPowerManager.lock;
            // Stale task: another power request has replaced this one.
            synchronized (lock) {
               if (HostPowerManager.context != context || HostPowerManager.sessionId != token) {
                  return;
               }
            }
            RuntimeManager runtime = RuntimeManager.getInstance(context);
            // All four conditions are read under the runtime's monitor, and startRuntime is called
            // inside the same block.
            synchronized (runtime) {
               if (!runtime.busy && runtime.generation.get() == requestId && runtime.isProcessAlive() && key.equals(runtime.getActiveName())) {
                  runtime.appendLog(StringDecoder.decode(new byte[]{}, "") + key + StringDecoder.decode(new byte[]{}, "") + requestId + StringDecoder.decode(new byte[]{}, ""));
                  runtime.startRuntime(key, true, true);
                  return;
               }
            }
            // Reached only when the restart did not happen. The flag is cleared only if the
            // session still carries this token, so a newer request's scheduled state is left
            // alone.
            synchronized (lock) {
               if (HostPowerManager.sessionId == token) {
                  HostPowerManager.scheduled = false;
               }
               // This break leaves the switch, so mode 0 never falls through into the mode 1 code.
               break;
            }
         }
         // Any mode other than 0 lands here; only the RuntimeManager constructor sets another
         // mode.
         default: {
            RuntimeManager runtime = (RuntimeManager) target;
            long token = this.token;
            long requestId = this.requestId;
            String key = this.key;
            synchronized (runtime) {
               if (runtime.generation.get() == token && runtime.activeLaunch != null && runtime.activeLaunch.launchId == requestId && runtime.isProcessAlive()) {
                  try {
                     VmRepository.getInstance(runtime.appContext).setTimestamp(key, System.currentTimeMillis());
                     runtime.appendLog(StringDecoder.decode(new byte[]{}, "") + key + StringDecoder.decode(new byte[]{}, "") + requestId + StringDecoder.decode(new byte[]{}, ""));
                     String message = EndpointResolver.getStartErrorMessage(runtime.appContext, key);
                     // A null message means nothing is shown; otherwise a UiUpdateTask with (byte)
                     // 2 as its last argument is posted to run through the main handler.
                     if (message != null) {
                        runtime.mainHandler.post(new UiUpdateTask(runtime, requestId, message, (byte) 2));
                     }
                  } catch (Exception e) {
                     Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
                  }
               }
            }
         }
      }
   }
}
