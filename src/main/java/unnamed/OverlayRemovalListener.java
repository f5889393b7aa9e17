/*
 * Keeps overlayView in overlayHost's overlay while a transition and its animator run, and takes it
 * off when they end. While the view is shown, anchorView is tagged with it under
 * save_overlay_view, and removeOverlay clears that tag together with the overlayShown flag.
 * Pausing removes the overlay, resuming puts it back, and a reversed start re-adds it and sets the
 * tag again.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dalbelix.app.x86_64.R;

    public final class OverlayRemovalListener
            extends AnimatorListenerAdapter
            implements TransitionListener {

        /**
         * True while the overlay may still be attached; onTransitionEnd removes only when it is
         * set, so a removal already done is not repeated.
         */
        public boolean overlayShown = true;
        public final TransitionManager transition;
        public final ViewGroup overlayHost;
        public final View overlayView;
        public final View anchorView;

        public OverlayRemovalListener(TransitionManager transition,
                                             ViewGroup overlayHost,
                                             View overlayView,
                                             View anchorView) {
            this.transition = transition;
            this.overlayHost = overlayHost;
            this.overlayView = overlayView;
            this.anchorView = anchorView;
        }

        @Override
        public void onTransitionCancel() {
        }

        @Override
        public void onTransitionPause(Transition transition) {
        }

        @Override
        public void onTransitionResume() {
        }

        @Override
        public void onTransitionStart(Transition transition) {
            transition.addListener(this);
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            if (overlayShown) {
                removeOverlay();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation, boolean isReverse) {
            // Only an end in the forward direction removes the overlay; a reversed end leaves it
            // attached.
            if (!isReverse) {
                removeOverlay();
            }
        }

        @Override
        public void onAnimationPause(Animator animation) {
            overlayHost.getOverlay().remove(overlayView);
        }

        @Override
        public void onAnimationResume(Animator animation) {
            // A detached view is re-added to the overlay; if it already has a parent, it is not
            // added again and the transition is restarted instead.
            if (overlayView.getParent() == null) {
                overlayHost.getOverlay().add(overlayView);
            } else {
                transition.restart();
            }
        }

        @Override
        public void onAnimationStart(Animator animator, boolean isReverse) {
            // A reversed animation puts the overlay back before it plays.
            if (isReverse) {
                anchorView.setTag(R.id.save_overlay_view, overlayView);
                overlayHost.getOverlay().add(overlayView);
                overlayShown = true;
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // This overload removes the overlay whatever the direction.
            removeOverlay();
        }

        public void removeOverlay() {
            anchorView.setTag(R.id.save_overlay_view, null);
            overlayHost.getOverlay().remove(overlayView);
            overlayShown = false;
        }
    }
