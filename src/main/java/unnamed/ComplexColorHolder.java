/*
 * A resolved colour resource: a shader for gradients, a state list otherwise, and a plain colour
 * int. inflate builds it from a resource id.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Shader;

import androidx.core.content.res.ComplexColorCompat;

/** A colour that is a plain colour, a colour state list or a gradient (AppResources.getNamedComplexColor). */
public final class ComplexColorHolder {
    public final Shader shader;
    public final ColorStateList colorStateList;
    /**
     * Not final, unlike the shader and list, so the plain colour can be changed after creation.
     */
    public int color;

    public ComplexColorHolder(Shader shader, int color, ColorStateList colorStateList) {
        this.shader = shader;
        this.color = color;
        this.colorStateList = colorStateList;
    }

    /** Inflates a color state list or gradient resource. */
    public static ComplexColorHolder inflate(Resources resources, int id, Resources.Theme theme) throws Exception {
        ComplexColorCompat inflated = ComplexColorCompat.inflate(resources, id, theme);
        // A null from inflate yields a null holder, so callers must handle null.
        if (inflated == null) {
            return null;
        }
        // A gradient keeps its shader and gets no state list. Any other resource is loaded a
        // second time as a ColorStateList for the given theme.
        return new ComplexColorHolder(inflated.getShader(), inflated.getColor(),
                inflated.isGradient() ? null : resources.getColorStateList(id, theme));
    }
}
