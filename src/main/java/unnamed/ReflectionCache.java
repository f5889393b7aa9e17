/*
 * Looks up hidden framework members once, in static initialisers, and keeps them in static fields.
 * Each lookup catches every Throwable and leaves null, so callers must check a member before using
 * it. Field lookups read Activity's declared fields; method lookups search ActivityThread and
 * return null at once when that class is missing. A main-looper Handler is kept alongside for
 * posting work to the main thread.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The framework members that recreating an activity on API 26-27 needs (TaskDispatcher kind 0): the activity's
 * token and main thread, the thread's relaunch call and its stop calls; null where the framework has none.
 */
public final class ReflectionCache {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Must stay declared before the Method fields: static initialisers run in textual order, and
     * method() would otherwise see null here and return null for all three.
     */
    public static final Class<?> threadClass = find("android.app.ActivityThread");
    /** Activity.mToken */
    public static final Field tokenField = field("mToken");
    /** Activity.mMainThread */
    public static final Field mainThreadField = field("mMainThread");
    /** ActivityThread.performStopActivity(IBinder, boolean, String) */
    public static final Method performStopWithReasonMethod = method("performStopActivity", IBinder.class, boolean.class, String.class);
    /** ActivityThread.performStopActivity(IBinder, boolean) */
    public static final Method performStopMethod = method("performStopActivity", IBinder.class, boolean.class);
    /** ActivityThread.requestRelaunchActivity(...) of API 26-27 */
    public static final Method requestRelaunchMethod = method("requestRelaunchActivity", IBinder.class, java.util.List.class,
            java.util.List.class, int.class, boolean.class, android.content.res.Configuration.class,
            android.content.res.Configuration.class, boolean.class, boolean.class);

    private ReflectionCache() {
    }

    private static Class<?> find(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field field(String name) {
        try {
            Field f = Activity.class.getDeclaredField(name);
            // setAccessible is needed because these fields are not public; if the runtime refuses,
            // the catch yields null.
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method method(String name, Class<?>... types) {
        if (threadClass == null) {
            return null;
        }
        try {
            Method m = threadClass.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }
}
