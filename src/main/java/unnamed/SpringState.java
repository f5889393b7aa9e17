/*
 * Holds a spring's position and velocity; SpringModel reuses one instance for every step.
 */
package unnamed;

/** Position and velocity of a spring after a step. */
public final class SpringState {
    public float position;
    public float velocity;
}
