package app.core;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class ColorUtil {
    /**
     * Returns a color: NaN gives subtitleColor, and Float.MAX_VALUE gives the base color.
     */
    public static int colorForMagnitude(final float magnitude) {
        Theme theme = Theme.getInstance();
        int baseColor = theme.nightMutedAltColor;
        int stateColorBright = theme.brightColor;

        float fraction;
        if (Float.isNaN(magnitude)) {
            return Theme.getInstance().subtitleColor;
        } else if (magnitude == Float.MAX_VALUE) {
            return baseColor;
        } else {
            // Fraction grows from 0 at magnitude 6 to 1 at magnitude -1
            fraction = Math.max(Math.min((float)Math.pow((magnitude - 6.0f) / -7.0f, 0.45), 1f), 0f);
        }

        // Magnitude 2.5 gives fraction 0.5^0.45, about 0.73. Magnitudes above 6 give NaN, which casts to
        // alpha 0.
        return ColorUtil.blendColors(baseColor, stateColorBright, fraction);
    }

    public static Drawable tintDrawable(Drawable drawable) {
        // mutate() keeps the filter off drawables that share this one's state.
        if (Theme.getThemeMode() == 2) {
            drawable.mutate().setColorFilter(
                    Theme.getInstance().textColorPrimary,
                    PorterDuff.Mode.MULTIPLY
            );
        }
        return drawable;
    }

    /**
     * The result's alpha byte is always 0xff, whatever the inputs' alpha.
     */
    public static int blendColors(int color1, int color2, float factor) {
        final int ALPHA_CHANNEL = 0xff000000;
        final int RED_GREEN_CHANNEL = 0x00ff00ff;
        final int GREEN_CHANNEL = 0x0000ff00;

        // Truncates: factor 1 gives 255, exactly color2, and 0.5 gives 127.
        int alpha = (int)(factor * 255f);
        int inverseAlpha = 255 - alpha;

        // Alpha blending using integer operations and bit twiddling.
        // Multiplies each channel by the alpha (0-255) and its inverse, and sums them

        // Blend the red and blue channels together
        int rg = ((color1 & RED_GREEN_CHANNEL) * inverseAlpha
                + (color2 & RED_GREEN_CHANNEL) * alpha)
                & (~RED_GREEN_CHANNEL);

        // Blend the green channel; the result sits 8 bits higher
        int g = ((color1 & GREEN_CHANNEL) * inverseAlpha
                + (color2 & GREEN_CHANNEL) * alpha)
                & 0x00ff0000;

        // Shift the blended channels back by 8 bits and make the color fully opaque.
        return ALPHA_CHANNEL | ((rg | g) >> 8);
    }
}
