/*
 * An animatable Float property over a ProgressAnimationDrawable. Kind 7 drives segmentFraction and
 * any other kind drives completeFraction; every set recomputes segment 0's rotation and extent and
 * then invalidates the owner.
 */
package unnamed;

import android.util.Property;

public final class IndicatorProperty extends Property<ProgressAnimationDrawable, Float> {
    private static final float CONSTANT_ROTATION_DEGREES = 1080.0f;
    private static final float SPIN_ROTATION_DEGREES = 90.0f;
    private static final int DURATION_SPIN_IN_MS = 500;
    private static final int DURATION_GROW_IN_MS = 3000;
    private static final int DELAY_SHRINK_IN_MS = 3000;

    public final byte kind;

    public IndicatorProperty(Class<Float> type, String name, byte kind) {
        super(type, name);
        this.kind = kind;
    }

    @Override
    public Float get(ProgressAnimationDrawable object) {
        return kind == 7 ? object.segmentFraction : object.completeFraction;
    }

    @Override
    public void set(ProgressAnimationDrawable object, Float value) {
        if (kind == 7) {
            object.segmentFraction = value;
        } else {
            object.completeFraction = value;
        }
        updateSegment(object);
        object.owner.invalidateSelf();
    }

    private static void updateSegment(ProgressAnimationDrawable object) {
        // The fraction maps onto a 6000 ms timeline; for example, a fraction of 0.25 gives a
        // playtime of 1500.
        int playtime = (int) (object.segmentFraction * 6000.0f);
        DrawableState segment = object.segments.get(0);
        float spin = 0.0f;
        for (int delay : ProgressAnimationDrawable.SEGMENT_START_DELAYS) {
            // Each start delay adds a 500 ms spin of up to 90 degrees on top of the constant
            // 1080-degree sweep.
            spin += object.interpolator.getInterpolation(fractionInRange(playtime, delay, DURATION_SPIN_IN_MS))
                    * SPIN_ROTATION_DEGREES;
        }
        segment.rotationDegrees = CONSTANT_ROTATION_DEGREES * object.segmentFraction + spin;
        // Growth runs from 0 to 3000 ms and shrinking from 3000 to 6000 ms. At playtime 3000 this
        // is interp(1) minus interp(0), the fully grown value when the interpolator maps 0 to 0
        // and 1 to 1.
        float grow = object.interpolator.getInterpolation(fractionInRange(playtime, 0, DURATION_GROW_IN_MS))
                - object.interpolator.getInterpolation(
                        fractionInRange(playtime, DELAY_SHRINK_IN_MS, DURATION_GROW_IN_MS));
        float[] range = ProgressAnimationDrawable.END_FRACTIONS;
        segment.startFraction = 0.0f;
        segment.endFraction = range[0] + (range[1] - range[0]) * grow;
        if (object.completeFraction > 0.0f) {
            // A positive completeFraction scales the end toward 0, so at 1 the segment collapses
            // to nothing.
            segment.endFraction *= 1.0f - object.completeFraction;
        }
    }

    private static float fractionInRange(int playtime, int start, int duration) {
        // The result is clamped to 0..1; for example, playtime 250 with start 0 and duration 500
        // gives 0.5, and anything before start gives 0.
        return Math.max(0.0f, Math.min(1.0f, (float) (playtime - start) / duration));
    }
}
