/*
 * Per-thread frame stepper. instance gives each thread its own FrameAnimator. The first add on an
 * empty list posts a Choreographer frame callback that runs the kind 1 TaskDispatcher. On API 33
 * and later it also starts tracking the system animator duration scale.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.Choreographer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The per-thread driver of the frame-stepped animations: the running values, when each may next step, the
 * duration scale, and the frame callback that runs TaskDispatcher kind 1.
 */
public final class FrameAnimator {
    /**
     * One animator per thread, because the Choreographer it uses belongs to the thread that
     * created it.
     */
    private static final ThreadLocal<FrameAnimator> INSTANCE = new ThreadLocal<>();

    /** The frame step's way back to this animator. */
    public static final class Driver {
        public final FrameAnimator animators;

        Driver(FrameAnimator animators) {
            this.animators = animators;
        }
    }

    /**
     * The values that are currently stepping; add never puts the same value in twice.
     */
    public final ArrayList animators = new ArrayList();
    public final HashMap lastFrames = new HashMap();
    public final Driver driver = new Driver(this);
    public final TaskDispatcher dispatcher = new TaskDispatcher(this, (byte) 1);
    /**
     * Choreographer.getInstance() throws on a thread without a Looper, so instance must be called
     * from a Looper thread.
     */
    public final ChoreographerHolder choreographerHolder = new ChoreographerHolder(null, Choreographer.getInstance(), (byte) 0);
    /**
     * Holds the duration-scale listener once one is registered; it starts empty.
     */
    public final ChoreographerHolder holder = new ChoreographerHolder(null, null, (byte) 0);
    /**
     * Stays 1.0 below API 33, where the scale is not read here.
     */
    public float frameScale = 1.0f;
    public boolean dirty;

    public static FrameAnimator instance() {
        FrameAnimator animator = INSTANCE.get();
        if (animator == null) {
            animator = new FrameAnimator();
            INSTANCE.set(animator);
        }
        return animator;
    }

    /** Starts stepping {@code value} on the next frames. */
    public final void add(AnimatedValue value) {
        // Only going from an empty list to a non-empty one posts a frame and reads the scale, so
        // adding to a running set does not post extra callbacks.
        if (animators.isEmpty()) {
            ((Choreographer) choreographerHolder.value).postFrameCallback(new FrameCallback(dispatcher));
            if (Build.VERSION.SDK_INT >= 33) {
                frameScale = ValueAnimator.getDurationScale();
                AnimatorScaleListener listener = new AnimatorScaleListener();
                holder.value = listener;
                ValueAnimator.registerDurationScaleChangeListener(listener);
            }
        }
        // The contains check keeps a value from being stepped twice per frame when it is added
        // again.
        if (!animators.contains(value)) {
            animators.add(value);
        }
        // Set even when the value was already in the list, so adding it again marks it running
        // again.
        value.running = true;
    }
}
