/*
 * An abstract Drawable base that adds no members; subclasses do all the drawing.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public abstract class ProgressDrawable extends Drawable {
}
