/*
 * Start, end and pause receive the wrapper Transition; cancel and resume take no argument.
 */
package unnamed;

/** Told of a transition's start, end, cancel, pause and resume. */
public interface TransitionListener {
    void onTransitionCancel();

    void onTransitionPause(Transition transition);

    void onTransitionResume();

    void onTransitionStart(Transition transition);

    void onTransitionEnd(Transition transition);
}
