/*
 * Wraps an androidx Transition so that callers use their own type and listener interface. Callers
 * pause it on a scene root, start it there and add listeners. Every androidx callback is
 * translated to the matching TransitionListener method, with this wrapper as the argument where
 * the method takes one.
 */
package unnamed;

import android.view.ViewGroup;

/** A transition of a scene root, run by androidx.transition underneath (AutoTransition by default). */
public class Transition implements Cloneable {
    public final androidx.transition.Transition impl;

    public Transition(androidx.transition.Transition impl) {
        this.impl = impl;
    }

    @Override
    public Transition clone() {
        // Returns a new wrapper around a clone of the inner transition, not around the same
        // object.
        return new Transition(impl.clone());
    }

    /** Pauses this transition's running animators in the scene root (a new transition starts there). */
    public void pause(ViewGroup sceneRoot) {
        // Delegates straight to the androidx transition for that root.
        impl.pause(sceneRoot);
    }

    /** With start, captures the scene root's start values; the change is played on the next frame. */
    public void start(ViewGroup sceneRoot, boolean start) {
        // With start set to false nothing happens. Otherwise beginDelayedTransition records the
        // root's current values, and the layout changes the caller makes next are animated.
        if (start) {
            androidx.transition.TransitionManager.beginDelayedTransition(sceneRoot, impl);
        }
    }

    public Transition addListener(final TransitionListener listener) {
        final Transition self = this;
        // Every call adds a new adapter, so adding the same listener twice delivers each callback
        // twice.
        impl.addListener(new androidx.transition.Transition.TransitionListener() {
            @Override
            public void onTransitionStart(androidx.transition.Transition transition) {
                listener.onTransitionStart(self);
            }

            @Override
            public void onTransitionEnd(androidx.transition.Transition transition) {
                listener.onTransitionEnd(self);
            }

            @Override
            public void onTransitionCancel(androidx.transition.Transition transition) {
                // Cancel and resume pass no transition, because TransitionListener declares them
                // without one.
                listener.onTransitionCancel();
            }

            @Override
            public void onTransitionPause(androidx.transition.Transition transition) {
                listener.onTransitionPause(self);
            }

            @Override
            public void onTransitionResume(androidx.transition.Transition transition) {
                listener.onTransitionResume();
            }
        });
        return this;
    }
}
