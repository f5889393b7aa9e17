package unnamed;

import android.view.animation.LinearInterpolator;

import com.google.android.material.button.MaterialButton;
import com.dalbelix.app.x86_64.R;

public final class MotionProperty extends DrawableCompatLoader {

    public final byte kind;

    public MotionProperty(byte b) {
        kind = b;
    }

    @Override
    public final float getValue(Object object) {
        return switch (kind) {
            case 0 -> ((CheckableDrawable) object).state.progress * 10000.0f;
            default -> MaterialButton.LlIIlIliLlL1IiL((MaterialButton) object);
        };
    }

    @Override
    public final void setValue(Object object, float v) {
        switch (kind) {
            case 0 -> {
                CheckableDrawable drawable = (CheckableDrawable) object;
                DrawableState drawableState = drawable.state;
                drawableState.progress = v / 10000.0f;
                drawable.invalidateSelf();
                int i = (int) v;
                ButtonState buttonState = drawable.buttonState;
                if (!buttonState.isEnabled(true)) {
                    return;
                }
                android.content.Context context = drawable.context;
                if (drawable.animator == null) {
                    LinearInterpolator linearInterpolator = LinearInterpolator2.instance;
                    drawable.standardMotion = FeatureFlags.resolveAttr(context, R.attr.motionEasingStandardInterpolator, linearInterpolator);
                    drawable.emphasizedMotion = FeatureFlags.resolveAttr(context, R.attr.motionEasingEmphasizedAccelerateInterpolator, linearInterpolator);
                    drawable.animator = new android.animation.ValueAnimator();
                    drawable.animator.setDuration(500L);
                    drawable.animator.setFloatValues(0.0f, 1.0f);
                    drawable.animator.setInterpolator(null);
                    drawable.animator.addUpdateListener(new ProgressUpdateListener(drawable, (byte) 0));
                }
                // Fully visible only while the progress lies inside the button's range
                float targetAlpha = ((float) i >= (buttonState.min * 10000.0f) && (float) i <= (buttonState.max * 10000.0f)) ? 1.0f : 0.0f;
                float alpha = drawable.alpha;
                android.animation.ValueAnimator animator = drawable.animator;
                if (targetAlpha != alpha) {
                    if (animator.isRunning()) {
                        drawable.animator.cancel();
                    }
                    drawable.alpha = targetAlpha;
                    if (targetAlpha == 1.0f) {
                        drawable.currentMotion = drawable.standardMotion;
                        drawable.animator.start();
                    } else {
                        drawable.currentMotion = drawable.emphasizedMotion;
                        drawable.animator.reverse();
                    }
                } else if (!animator.isRunning()) {
                    drawableState.alpha = targetAlpha;
                    drawable.invalidateSelf();
                }
            }
            default -> {
                MaterialButton.L1IlILiL1l11Ll((MaterialButton) object, v);
            }
        }
    }
}
