/*
 * Carries one deferred step of activity recreation as a Runnable, so each step can be posted to a
 * thread and run later; kind picks the step and decides how first and second are cast.
 */
package unnamed;

import android.app.Application;
import android.util.Log;

/**
 * Steps of recreating an activity by reflection: 1 marks the token being recreated, 2 stops watching the
 * lifecycle, 3 runs the old instance's stop on the activity thread.
 */
public final class DeferredTask implements Runnable {
    public final byte kind;
    public final Object first;
    public final Object second;
    public final boolean flag;

    public DeferredTask(byte kind, Object first, Object second, boolean flag) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                ((ActivityLifecycleTracker) first).currentlyRecreatingToken = second;
                return;
            case 2:
                ((Application) first).unregisterActivityLifecycleCallbacks((ActivityLifecycleTracker) second);
                return;
            // Any kind other than 1 and 2 stops the activity: the call that takes a reason string
            // is used when that method was found, else the two-argument form; second and flag pass
            // through as its arguments.
            default:
                try {
                    if (ReflectionCache.performStopWithReasonMethod != null) {
                        ReflectionCache.performStopWithReasonMethod.invoke(first, second, flag, "AppCompat recreation");
                    } else {
                        ReflectionCache.performStopMethod.invoke(first, second, flag);
                    }
                } catch (RuntimeException e) {
                    // Only a plain RuntimeException whose message begins with "Unable to stop" is
                    // rethrown; other runtime exceptions are dropped, and any other throwable is
                    // logged.
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null
                            && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                } catch (Throwable t) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
                }
        }
    }
}
