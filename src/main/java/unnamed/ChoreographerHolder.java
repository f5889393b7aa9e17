/*
 * One class serving unrelated users through two constructors. The endpoint form stores a name, a
 * port and a kind, and seeds value. The progress-bar form stores only a ProgressBar and applies
 * its styled drawables. Each instance uses only the fields its constructor set.
 */
package unnamed;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A holder under one name for several users: the runtime endpoint (name and port record, kind 16) that
 * EndpointResolver reads, the frame callbacks' holder of TaskDispatcher ({@code value}), and the progress-bar
 * attribute helper that SeekBarHelper extends (the drawables of a ProgressBar's style).
 */
public class ChoreographerHolder {
    public Object value;
    public final Object name;
    public final Object port;
    public final byte kind;
    public final ProgressBar progressBar;

    public ChoreographerHolder(Object name, Object port, byte kind) {
        this.name = name;
        this.port = port;
        // value starts as the port, so readers see the port until someone replaces value.
        this.value = port;
        this.kind = kind;
        this.progressBar = null;
    }

    /**
     * applyStyleAttributes needs an instance made here, because the other constructor leaves
     * progressBar null.
     */
    public ChoreographerHolder(ProgressBar progressBar) {
        this.name = null;
        this.port = null;
        this.kind = 0;
        this.progressBar = progressBar;
    }

    /** Applies the indeterminate and progress drawables of the bar's attributes and style. */
    public void applyStyleAttributes(AttributeSet attributeSet, int defStyleAttr) {
        ProgressBar bar = progressBar;
        // The attribute array's order fixes the indexes read below: 0 is indeterminateDrawable and
        // 1 is progressDrawable. defStyleRes 0 means only defStyleAttr and the theme supply
        // defaults.
        TypedArray attrs = bar.getContext().obtainStyledAttributes(attributeSet,
                new int[]{android.R.attr.indeterminateDrawable, android.R.attr.progressDrawable}, defStyleAttr, 0);
        try {
            Drawable indeterminate = attrs.getDrawable(0);
            // An absent attribute keeps the bar's current drawable.
            if (indeterminate != null) {
                bar.setIndeterminateDrawable(indeterminate);
            }
            Drawable progress = attrs.getDrawable(1);
            if (progress != null) {
                bar.setProgressDrawable(progress);
            }
        } finally {
            // In finally, so the TypedArray is recycled even if a setter throws; it must not be
            // read after this.
            attrs.recycle();
        }
    }
}
