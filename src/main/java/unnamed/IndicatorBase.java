/*
 * Abstract base for progress indicator animators. It keeps the owning drawable and a per-segment
 * DrawableState list, and subclasses drive start, stop, reset, restart and callback registration.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class IndicatorBase {
    public Drawable owner;
    public final List<DrawableState> segments = new ArrayList<>();

    /**
     * All segment states are created here, so the list size never changes after construction.
     */
    public IndicatorBase(int segmentCount) {
        for (int i = 0; i < segmentCount; i++) {
            segments.add(new DrawableState());
        }
    }

    public abstract void startAnimation();

    public abstract void stopAnimation();

    public abstract void resetAnimators();

    public abstract void restartIfVisible();

    public abstract void setAnimationCallback(AnimationCallback callback);

    public abstract void unregisterCallback();
}
