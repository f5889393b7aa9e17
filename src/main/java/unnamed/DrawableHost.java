/*
 * Abstract Drawable with no members; subclasses must still implement Drawable's abstract methods.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public abstract class DrawableHost extends Drawable {
}
