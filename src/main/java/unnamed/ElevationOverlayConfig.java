/*
 * Reads the elevation-overlay theme attributes, the surface colour and the display density from a
 * Context once, in the constructor, into final fields.
 */
package unnamed;

import android.content.Context;

import com.dalbelix.app.x86_64.R;

public final class ElevationOverlayConfig {

    /**
     * Math.round on 5.1000000000000005 gives the long 5, which the cast narrows to int.
     */
    public static final int elevationDp =
            (int) Math.round(5.1000000000000005);

    public final float density;
    public final boolean elevationOverlayEnabled;
    public final int overlayAccentColor;
    public final int overlayColor;
    public final int surfaceColor;

    public ElevationOverlayConfig(Context context) {
        boolean enabled = AppResources.getBooleanThemeAttr(context.getTheme(), R.attr.elevationOverlayEnabled, false);
        int color = FeatureFlags.getIntAttr(context, R.attr.elevationOverlayColor, 0);
        int accentColor = FeatureFlags.getIntAttr(context, R.attr.elevationOverlayAccentColor, 0);
        int surface = FeatureFlags.getIntAttr(context, R.attr.colorSurface, 0);
        float displayDensity = context.getResources().getDisplayMetrics().density;
        this.elevationOverlayEnabled = enabled;
        this.overlayColor = color;
        this.overlayAccentColor = accentColor;
        this.surfaceColor = surface;
        this.density = displayDensity;
    }
}
