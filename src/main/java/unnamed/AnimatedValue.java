/*
 * Holds the per-frame state of one spring animation: its SpringModel, current value and velocity,
 * timing, status flags and listeners. Each stepped value is written to the target through onStep.
 */
package unnamed;

import androidx.dynamicanimation.animation.FloatPropertyCompat;

import java.util.ArrayList;

/** A value that a spring moves frame by frame (TaskDispatcher kind 1), written to a property of its target. */
public final class AnimatedValue {
    public final Object target;
    public final FloatPropertyCompat property;
    public final SpringModel spring = new SpringModel();
    public final ArrayList listeners = new ArrayList();
    public float value;
    public float velocity;
    public float pendingTarget = Float.MAX_VALUE;
    public long lastFrameTime;
    public boolean started;
    public boolean running;
    public boolean done;

    public AnimatedValue(Object target, FloatPropertyCompat property) {
        this.target = target;
        this.property = property;
    }

    /**
     * Writes only to the target's property; the value field is not updated here.
     */
    public final void onStep(float newValue) {
        property.setValue(target, newValue);
    }
}
