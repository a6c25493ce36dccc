/*
 * Reads the elevation overlay settings from the theme of a Context once, at construction, into
 * final fields, together with the screen density.
 */
package theme;

import android.content.Context;

import attr.AttrUtils;

import com.drabemex.viewer_pro.R;

import common.EarthRotation;

public class ElevationOverlayConfig {
    /**
     * Math.round(5.1f) gives 5.
     */
    public static final int ELEVATION_DP = Math.round(5.1f);

    public final boolean enabled;
    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlayConfig(Context context) {
        this.enabled = AttrUtils.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor = EarthRotation.resolveColor(context, R.attr.elevationOverlayColor, 0);
        this.accentColor = EarthRotation.resolveColor(context, R.attr.elevationOverlayAccentColor, 0);
        this.surfaceColor = EarthRotation.resolveColor(context, R.attr.colorSurface, 0);
        // Density is display pixels per dp, so multiplying ELEVATION_DP by it gives a size in
        // pixels.
        this.density = context.getResources().getDisplayMetrics().density;

    }
}
