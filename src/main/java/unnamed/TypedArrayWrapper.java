/*
 * Obtains styled attributes through AppCompat's TintTypedArray and exposes both that wrapper and
 * the plain TypedArray inside it. Read drawables and colour lists through the wrapper's methods
 * and plain values through typedArray, then call recycle exactly once. Nothing may be read after
 * recycling.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.TintTypedArray;

/** Styled attributes whose drawables and colour lists are loaded the AppCompat way (tinted, vector-aware). */
public final class TypedArrayWrapper {
    public final TintTypedArray tintArray;
    /** The wrapped attributes; {@code array} is the same object. */
    public final TypedArray typedArray;
    public final TypedArray array;

    public TypedArrayWrapper(TintTypedArray tintArray) {
        this.tintArray = tintArray;
        this.typedArray = tintArray.getWrappedTypeArray();
        this.array = this.typedArray;
    }

    /**
     * Note the argument order: the style attribute and style resource come first here, but last in
     * obtainStyledAttributes.
     */
    public static TypedArrayWrapper obtain(int defStyleAttr, int defStyleRes, Context context, AttributeSet set, int[] attrs) {
        return new TypedArrayWrapper(TintTypedArray.obtainStyledAttributes(context, set, attrs, defStyleAttr, defStyleRes));
    }

    public Drawable getDrawable(int index) {
        return tintArray.getDrawable(index);
    }

    /**
     * Unlike getDrawable, this returns a drawable only when AppCompat's resource manager already
     * knows the resource, and null otherwise.
     */
    public Drawable getDrawableIfKnown(int index) {
        return tintArray.getDrawableIfKnown(index);
    }

    public ColorStateList getColorStateList(int index) {
        return tintArray.getColorStateList(index);
    }

    /**
     * Recycles the one TypedArray shared by both fields, so both fields become unusable.
     */
    public void recycle() {
        tintArray.recycle();
    }
}
