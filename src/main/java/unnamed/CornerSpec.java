/*
 * Turns a shape attribute from a style into a Material CornerSize. Dimensions give absolute sizes
 * and fractions give relative ones.
 */
package unnamed;

import android.content.res.TypedArray;
import android.util.TypedValue;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.RelativeCornerSize;

/** Corner sizes of a shape as a style gives them. */
public final class CornerSpec {

    private CornerSpec() {
    }

    /** The corner size at {@code index}: a dimension is absolute, a fraction relative; otherwise the default. */
    public static CornerSize fromTypedArray(TypedArray attributes, int index, CornerSize defaultValue) {
        TypedValue value = attributes.peekValue(index);
        // An attribute that is absent from the array gives the default.
        if (value == null) {
            return defaultValue;
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
            // Converted to whole pixels with the display metrics; for example, 8dp at density 2.0
            // becomes 16px.
            return new AbsoluteCornerSize(TypedValue.complexToDimensionPixelSize(value.data,
                    attributes.getResources().getDisplayMetrics()));
        }
        if (value.type == TypedValue.TYPE_FRACTION) {
            // A base and parent base of 1 return the fraction itself; for example, 50% gives 0.5.
            return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
        }
        // Any other type, such as a plain integer or a reference, gives the default.
        return defaultValue;
    }
}
