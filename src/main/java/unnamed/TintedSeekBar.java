/*
 * SeekBar styled through the seekBarStyle theme attribute, whose SeekBarHelper holds a separately
 * managed thumb drawable and draws tick marks. The overrides keep that thumb's drawable state in
 * step with the view and draw the tick marks over the standard rendering.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.dalbelix.app.x86_64.R;

public final class TintedSeekBar extends SeekBar {
    public final SeekBarHelper helper;

    public TintedSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.seekBarStyle);
        // Theme attributes are applied before the helper is built, and the helper then reads the
        // style attributes using the same default attribute as the super call.
        ThemeAttrs.apply(this, getContext());
        this.helper = new SeekBarHelper(this);
        this.helper.applyStyleAttributes(attributeSet, R.attr.seekBarStyle);
    }

    @Override // android.widget.AbsSeekBar, android.view.View
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        SeekBarHelper seekBarHelper = this.helper;
        View view = seekBarHelper.seekBar;
        Drawable drawable = seekBarHelper.thumb;
        // The view is invalidated only when the thumb is stateful and setState reports that its
        // appearance changed, which avoids redundant redraws.
        if (drawable != null && drawable.isStateful() && drawable.setState(view.getDrawableState())) {
            view.invalidateDrawable(drawable);
        }
    }

    @Override // android.widget.ProgressBar
    public final void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.helper.thumb;
        if (drawable != null) {
            // Skipping the thumb's state-change animation here keeps it matched with the drawables
            // that the superclass jumps.
            drawable.jumpToCurrentState();
        }
    }

    @Override // android.widget.AbsSeekBar, android.widget.ProgressBar, android.view.View
    public final synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Tick marks are drawn after the superclass's drawing, so they appear on top of the track
        // and thumb.
        this.helper.drawTickMarks(canvas);
    }
}
