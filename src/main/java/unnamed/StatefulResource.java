/*
 * Declares a shape appearance that can resolve per view state, scale and mutate, returning
 * ShapeAppearanceModel values.
 */
package unnamed;

import com.google.android.material.shape.ShapeAppearanceModel;

/** A shape appearance that can differ by view state (material's ShapeAppearance). */
public interface StatefulResource {
    boolean isStateful();

    ShapeAppearanceModel[] getChildren();

    ShapeAppearanceModel withScale(float scale);

    ShapeAppearanceModel getStateDrawable(int[] state);

    ShapeAppearanceModel mutate();
}
