/*
 * Computes the closed-form motion of a damped spring from a start value and velocity, choosing the
 * overdamped, critically damped or underdamped solution by dampingRatio. Each call writes into the
 * same SpringState and returns it, so a caller must read it before the next step.
 */
package unnamed;

/** A damped spring towards {@code finalPosition} (the spring force of the frame-stepped animations). */
public final class SpringModel {
    public double finalPosition;
    public double stiffness = 1500.0;
    public double dampingRatio = 0.5;
    public float valueThreshold = 0.001f;
    public float velocityThreshold = 0.001f * 62.5f;
    private final SpringState state = new SpringState();

    /** The spring's state {@code deltaMs} after the given position and velocity. */
    public final SpringState step(double lastValue, double lastVelocity, long deltaMs) {
        // Stiffness is taken as the squared natural frequency, that is, with unit mass; the
        // default of 1500 gives about 38.73 rad/s.
        double naturalFreq = Math.sqrt(stiffness);
        // Converts milliseconds to seconds: 16 ms gives t = 0.016.
        double t = deltaMs / 1000.0;
        double lastDisplacement = lastValue - finalPosition;
        double displacement;
        double velocity;
        // Overdamped case: two real decay rates, with coefficients fitted to the start
        // displacement and velocity.
        if (dampingRatio > 1) {
            double root = naturalFreq * Math.sqrt(dampingRatio * dampingRatio - 1);
            double gammaPlus = -dampingRatio * naturalFreq + root;
            double gammaMinus = -dampingRatio * naturalFreq - root;
            double coeffB = (gammaMinus * lastDisplacement - lastVelocity) / (gammaMinus - gammaPlus);
            double coeffA = lastDisplacement - coeffB;
            displacement = coeffA * Math.exp(gammaMinus * t) + coeffB * Math.exp(gammaPlus * t);
            velocity = coeffA * gammaMinus * Math.exp(gammaMinus * t) + coeffB * gammaPlus * Math.exp(gammaPlus * t);
        } else if (dampingRatio == 1) {
            double coeffA = lastDisplacement;
            double coeffB = lastVelocity + naturalFreq * lastDisplacement;
            displacement = (coeffA + coeffB * t) * Math.exp(-naturalFreq * t);
            velocity = (coeffA + coeffB * t) * Math.exp(-naturalFreq * t) * -naturalFreq + coeffB * Math.exp(-naturalFreq * t);
        } else {
            double dampedFreq = naturalFreq * Math.sqrt(1 - dampingRatio * dampingRatio);
            double cosCoeff = lastDisplacement;
            double sinCoeff = (dampingRatio * naturalFreq * lastDisplacement + lastVelocity) / dampedFreq;
            double decay = Math.exp(-dampingRatio * naturalFreq * t);
            displacement = decay * (cosCoeff * Math.cos(dampedFreq * t) + sinCoeff * Math.sin(dampedFreq * t));
            velocity = displacement * -naturalFreq * dampingRatio
                    + decay * (-dampedFreq * cosCoeff * Math.sin(dampedFreq * t) + dampedFreq * sinCoeff * Math.cos(dampedFreq * t));
        }
        // The displacement is relative to finalPosition, so finalPosition is added back; both
        // values are narrowed to float.
        state.position = (float) (displacement + finalPosition);
        state.velocity = (float) velocity;
        return state;
    }
}
