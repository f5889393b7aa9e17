/*
 * Starts a delayed transition on a view group. The root is marked pending, the given or default
 * transition is cloned, transitions already running on that root are paused, and one listener is
 * attached for pre-draw and attach-state events. Running transitions are kept per thread in a
 * SceneRoot, held weakly through a ThreadLocal and rebuilt by getRunningTransitions when missing
 * or collected.
 */
package unnamed;

import android.view.ViewGroup;

import com.dalbelix.app.x86_64.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class TransitionManager {

    public static final DefaultTransition DEFAULT_TRANSITION = new DefaultTransition();
    /**
     * Holds a WeakReference to this thread's SceneRoot, so the map can be garbage collected and
     * later recreated.
     */
    public static final ThreadLocal runningTransitions = new ThreadLocal<>();
    /**
     * Roots with a transition already pending; membership blocks a second start on the same root.
     */
    public static final ArrayList pendingRoots = new ArrayList<>();

    public static void beginDelayedTransition(ViewGroup sceneRoot, Transition transition) {
        ArrayList pendingTransition = pendingRoots;
        // Skip roots that already have a pending transition or are not laid out yet
        if ((!pendingTransition.contains(sceneRoot)) && (sceneRoot.isLaidOut())) {
            pendingTransition.add(sceneRoot);
            Transition currentTransition;
            if (transition == null) {
                currentTransition = DEFAULT_TRANSITION;
            } else {
                currentTransition = transition;
            }
            // Each start works on a clone, so neither DEFAULT_TRANSITION nor the caller's object
            // is started itself.
            Transition transitionClone = currentTransition.clone();
            SceneRoot runningTransitions = getRunningTransitions();
            ArrayList currentTransitions = (ArrayList)runningTransitions.get(sceneRoot);
            // Transitions already running on this root are paused before the new one starts.
            if (currentTransitions != null && currentTransitions.size() > 0) {
                int runningTransitionCount = currentTransitions.size();
                int i = 0;
                for (; i < runningTransitionCount; i++) {
                    Transition running = (Transition)currentTransitions.get(i);
                    running.pause(sceneRoot);
                }
            }
            transitionClone.start(sceneRoot, true);
            if (sceneRoot.getTag(R.id.transition_current_scene) == null) {
                sceneRoot.setTag(R.id.transition_current_scene, null);
                // The same listener, holding the clone and the root, is registered for both
                // attach-state changes and pre-draw.
                TransitionPreDrawListener preDrawListener = new TransitionPreDrawListener();
                preDrawListener.transition = transitionClone;
                preDrawListener.sceneRoot = sceneRoot;
                sceneRoot.addOnAttachStateChangeListener(preDrawListener);
                sceneRoot.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                return;
            }
            // A root that already carries the current-scene tag reaches ErrorReporter.abort
            // instead.
            ErrorReporter.abort();
        }
    }

    /** Cancels what this transition runs, so that it starts over (an overlay came back while it was paused). */
    public abstract void restart();

    public static SceneRoot getRunningTransitions() {
        // The referent may have been collected, so both the reference and its target are
        // null-checked.
        WeakReference runningTransitions = (WeakReference)TransitionManager.runningTransitions.get();
        if (runningTransitions != null) {
            SceneRoot sceneRoot = (SceneRoot)runningTransitions.get();
            if (sceneRoot != null) {
                return sceneRoot;
            }
        }
        SceneRoot newRunningTransitions = new SceneRoot(0);
        TransitionManager.runningTransitions.set(new WeakReference<>(newRunningTransitions));
        return newRunningTransitions;
    }
}
