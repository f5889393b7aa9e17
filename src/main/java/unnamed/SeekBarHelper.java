/*
 * Reads seek bar style attributes and keeps an extra drawable, held in the field thumb, that is
 * drawn once per step across the track with its own tint. applyStyleAttributes sets the seek bar's
 * real thumb from attribute index 0 and stores index 1 in thumb. It then records the tint list and
 * tint mode and applies them through applyThumbTint. drawTickMarks paints the stored drawable at
 * every step from 0 to max.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dalbelix.app.x86_64.R;

public final class SeekBarHelper extends ChoreographerHolder {
    public Drawable thumb;
    public ColorStateList thumbTintList;
    public PorterDuff.Mode thumbTintMode;
    public boolean hasThumbTint;
    public boolean hasThumbTintMode;
    public final TintedSeekBar seekBar;

    public SeekBarHelper(TintedSeekBar seekBar) {
        super(seekBar);
        this.thumbTintList = null;
        this.thumbTintMode = null;
        this.hasThumbTint = false;
        this.hasThumbTintMode = false;
        this.seekBar = seekBar;
    }

    @Override
    public final void applyStyleAttributes(AttributeSet attributeSet, int defStyleAttr) {
        // The defStyleAttr argument is not used; seekBarStyle is the default style for both the
        // parent lookup and this one.
        super.applyStyleAttributes(attributeSet, R.attr.seekBarStyle);
        TintedSeekBar tintedSeekBar = this.seekBar;
        Context context = tintedSeekBar.getContext();
        TypedArrayWrapper attrs = TypedArrayWrapper.obtain(R.attr.seekBarStyle, 0, context, attributeSet, R.styleable.AppCompatSeekBar);
        TypedArray typedArray = attrs.typedArray;
        ViewCompat.saveAttributeData(tintedSeekBar, tintedSeekBar.getContext(), R.styleable.AppCompatSeekBar, attributeSet, typedArray, R.attr.seekBarStyle);
        Drawable drawable = attrs.getDrawableIfKnown(0);
        // Only a non-null drawable replaces the seek bar's current thumb.
        if (drawable != null) {
            tintedSeekBar.setThumb(drawable);
        }
        Drawable newThumb = attrs.getDrawable(1);
        Drawable oldThumb = this.thumb;
        // The old drawable's callback is cleared so that it stops invalidating the seek bar. The
        // new drawable gets the seek bar as its callback so that its invalidations redraw the bar.
        if (oldThumb != null) {
            oldThumb.setCallback(null);
        }
        this.thumb = newThumb;
        if (newThumb != null) {
            newThumb.setCallback(tintedSeekBar);
            newThumb.setLayoutDirection(tintedSeekBar.getLayoutDirection());
            if (newThumb.isStateful()) {
                newThumb.setState(tintedSeekBar.getDrawableState());
            }
            // This tint pass uses the flags from earlier calls because the tint attributes are
            // read only below; the call at the end reapplies with the new values.
            this.applyThumbTint();
        }
        tintedSeekBar.invalidate();
        if (typedArray.hasValue(3)) {
            this.thumbTintMode = AppResources.getPorterDuffMode(typedArray.getInt(3, -1), this.thumbTintMode);
            this.hasThumbTintMode = true;
        }
        if (typedArray.hasValue(2)) {
            this.thumbTintList = attrs.getColorStateList(2);
            this.hasThumbTint = true;
        }
        // The typed array is recycled before the final tint pass, which reads only the stored
        // fields.
        attrs.recycle();
        this.applyThumbTint();
    }

    // Draws the drawable once at every step of the bar, from the left padding edge
    public final void drawTickMarks(Canvas canvas) {
        if (this.thumb != null) {
            int max = this.seekBar.getMax();
            // Nothing is drawn when max is 0 or 1.
            if (max > 1) {
                int halfWidth = this.thumb.getIntrinsicWidth();
                int halfHeight = this.thumb.getIntrinsicHeight();
                // A negative intrinsic size, meaning the drawable has none, becomes a half-extent
                // of 1. A 24x24 drawable gets bounds -12,-12,12,12, centred on the origin.
                halfWidth = halfWidth >= 0 ? halfWidth / 2 : 1;
                halfHeight = halfHeight >= 0 ? halfHeight / 2 : 1;
                this.thumb.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
                float trackWidth = (float) (this.seekBar.getWidth() - this.seekBar.getPaddingLeft() - this.seekBar.getPaddingRight());
                float steps = (float) max;
                // Example: width 300, left and right padding 10 each, max 4 gives a track of 280
                // and a spacing of 70. The drawable is then drawn max+1 = 5 times, at x 10, 80,
                // 150, 220 and 290.
                float spacing = trackWidth / steps;
                int saveCount = canvas.save();
                // The origin moves to the left padding edge at the bar's vertical centre, so each
                // draw is centred on its step.
                canvas.translate((float) this.seekBar.getPaddingLeft(), (float) (this.seekBar.getHeight() / 2));
                int i = 0;
                while (i <= max) {
                    this.thumb.draw(canvas);
                    canvas.translate(spacing, 0.0f);
                    ++i;
                }
                // Restoring removes the origin shift and all the per-step translations, leaving
                // the canvas as the caller passed it.
                canvas.restoreToCount(saveCount);
            }
        }
    }

    public final void applyThumbTint() {
        if (this.thumb != null && (this.hasThumbTint || this.hasThumbTintMode)) {
            // mutate keeps the tint from changing other drawables that share the same constant
            // state.
            this.thumb = this.thumb.mutate();
            if (this.hasThumbTint) {
                ColorStateList colorStateList = this.thumbTintList;
                this.thumb.setTintList(colorStateList);
            }
            if (this.hasThumbTintMode) {
                PorterDuff.Mode mode = this.thumbTintMode;
                this.thumb.setTintMode(mode);
            }
            // The drawable state is set again after mutate and tinting so that the drawable
            // matches the bar's current state.
            if (this.thumb.isStateful()) {
                int[] drawableState = this.seekBar.getDrawableState();
                this.thumb.setState(drawableState);
            }
        }
    }
}
