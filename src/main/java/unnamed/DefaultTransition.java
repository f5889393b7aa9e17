/*
 * Wraps an AutoTransition in the Transition base type, ready to use unconfigured.
 */
package unnamed;

/** The transition used when none is given: fade out, move and resize, fade in (AutoTransition). */
public final class DefaultTransition extends Transition {
    public DefaultTransition() {
        super(new androidx.transition.AutoTransition());
    }
}
