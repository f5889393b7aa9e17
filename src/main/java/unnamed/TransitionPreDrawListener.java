/*
 * Registered on a scene root as both a pre-draw listener and an attach-state listener. On the
 * first pre-draw it unregisters itself. If the root is still in TransitionManager.pendingRoots, it
 * removes the root from that set and appends the transition to the root's list in the running map,
 * and an end callback later takes the transition out of that list again. If the root detaches
 * before that frame, the listener unregisters and drops the pending entry.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Waits for the next frame of a scene root with a pending transition: then the transition counts as running there
 * until it ends; a root leaving the window drops its pending transition.
 */
public final class TransitionPreDrawListener implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
    public Transition transition;
    public ViewGroup sceneRoot;

    /**
     * Both registrations are undone together, so whichever callback fires first also silences the
     * other.
     */
    private void removeListeners() {
        sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
        sceneRoot.removeOnAttachStateChangeListener(this);
    }

    @Override
    public boolean onPreDraw() {
        removeListeners();
        // The removal doubles as the check: false means the root was no longer pending, so nothing
        // is recorded.
        if (!TransitionManager.pendingRoots.remove(sceneRoot)) {
            return true;
        }
        final SceneRoot running = TransitionManager.getRunningTransitions();
        ArrayList<Transition> list = running.get(sceneRoot);
        // The list for a root is created on first use and stays in the map afterwards, even after
        // it empties.
        if (list == null) {
            list = new ArrayList<>();
            running.put(sceneRoot, list);
        }
        list.add(transition);
        final ArrayList<Transition> runningHere = list;
        transition.addListener(new TransitionListener() {
            @Override
            public void onTransitionCancel() {
            }

            @Override
            public void onTransitionPause(Transition t) {
            }

            @Override
            public void onTransitionResume() {
            }

            @Override
            public void onTransitionStart(Transition t) {
            }

            @Override
            public void onTransitionEnd(Transition t) {
                // Removes the transition from the list it was added to, as captured here.
                runningHere.remove(t);
            }
        });
        // Returning true lets the frame draw.
        return true;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        removeListeners();
        TransitionManager.pendingRoots.remove(sceneRoot);
    }
}
