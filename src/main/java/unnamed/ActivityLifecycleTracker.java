/*
 * Tracks one activity instance: started is set if that instance starts, destroyed once it is
 * destroyed. Every later pause of any activity retries queueOnStop until a stop has been queued.
 * This happens only while the tracked instance was destroyed without starting. queueOnStop checks
 * by reflection that the paused activity carries currentlyRecreatingToken and the recorded hash
 * code, then posts a DeferredTask to the front of the handler's queue. stopQueued makes this
 * happen at most once.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the activity being recreated by reflection (TaskDispatcher kind 0): when the old instance is destroyed
 * without having been started again, its pending stop is queued so that it is not left running.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Compared by identity with the paused activity's token field, and cleared once the stop is
     * queued.
     */
    public Object currentlyRecreatingToken;
    public Activity activity;
    /**
     * Taken at construction, so the check still works after the activity reference is dropped on
     * destroy.
     */
    public final int recreatingHashCode;
    public boolean started;
    public boolean destroyed;
    public boolean stopQueued;

    public ActivityLifecycleTracker(Activity activity) {
        this.activity = activity;
        this.recreatingHashCode = activity.hashCode();
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
        if (activity == a) {
            started = true;
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
        // The flag checks come first, so reflection runs only in the single case that needs it.
        if (destroyed && !stopQueued && !started && queueOnStop(currentlyRecreatingToken, a)) {
            stopQueued = true;
            currentlyRecreatingToken = null;
        }
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (activity == a) {
            // Drops the reference so the tracker does not keep the destroyed instance alive.
            activity = null;
            destroyed = true;
        }
    }

    private boolean queueOnStop(Object token, Activity a) {
        try {
            // Any reflection failure returns false. stopQueued then stays false, and a later pause
            // tries again.
            Object currentToken = ReflectionCache.tokenField.get(a);
            if (currentToken != token || a.hashCode() != recreatingHashCode) {
                return false;
            }
            Object thread = ReflectionCache.mainThreadField.get(a);
            // Posting to the front makes the task run before messages already waiting on that
            // handler.
            ReflectionCache.handler.postAtFrontOfQueue(new DeferredTask((byte) 3, thread, token, false));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
