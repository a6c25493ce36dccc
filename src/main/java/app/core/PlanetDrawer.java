/*
 * Holds per-body data indexed 0 to 8, shared by the radius table and getPlanetName, and draws a
 * moon-phase disc onto a canvas. drawPhase takes the sun and moon positions for a time and turns
 * their separation into a signed illumination fraction. It then paints a shadow disc, a lit half
 * disc and an overlay ellipse.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.drabemex.viewer_pro.R;

import orbit.MoonPosition;
import orbit.Sun;
import orbit.Vector3;

public class PlanetDrawer {
    public static final double[] PLANET_RADII_KM = {
            10000.0,
            2439.64,
            6051.59,
            6378.1,
            3397,
            71492.68,
            60267.14,
            25557.25,
            24766.36
    };

    public static String getPlanetName(Context context, int index) {
        switch (index) {
            case 0:
                return context.getString(R.string.sun);
            case 1:
                return context.getString(R.string.mercury);
            case 2:
                return context.getString(R.string.venus);
            case 3:
                return context.getString(R.string.earth);
            case 4:
                return context.getString(R.string.mars);
            case 5:
                return context.getString(R.string.jupiter);
            case 6:
                return context.getString(R.string.saturn);
            case 7:
                return context.getString(R.string.uranus);
            case 8:
                return context.getString(R.string.neptune);

            default:
                // Any index outside 0 to 8 gives an empty name rather than an exception.
                return "";
        }
    }

    public static void drawPhase(Canvas canvas, long date, float x, float y, float width, float height, int litColor, int shadowColor) {
        float left = x - width / 2f;
        float top = y - height / 2f;

        // All drawing below uses coordinates relative to the box's top-left corner; the final
        // translate undoes this, so the caller's canvas is left as it was.
        canvas.translate(left, top);

        final Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(shadowColor);

        canvas.drawCircle(width / 2f, height / 2f, height / 2f - 1, paint);

        Vector3 sunPos = Sun.getSunPosition(date);
        Vector3 moonPos = MoonPosition.moonPosition(date);
        // Ranges from 0 to 100: an angle of 0 gives 0, π/2 gives 50 and π gives 100.
        float phaseDistance = (float)((1.0 - Math.cos(moonPos.angleTo(sunPos))) * 50);
        double phaseAngle = moonPos.longitude() - sunPos.longitude();

        // Wraps the longitude difference into -π to π, which assumes radians; its sign chooses
        // which side is lit.
        if (phaseAngle < -Math.PI)
            phaseAngle += 2 * Math.PI;

        if (phaseAngle > Math.PI)
            phaseAngle -= 2 * Math.PI;

        float illumination = (phaseAngle >= 0 ? phaseDistance : -phaseDistance) / 100f;

        paint.setColor(litColor);
        RectF bounds = new RectF((width - height) / 2f, 1, (width - height) / 2f + height - 1, height - 1);
        // A 180-degree sweep starting at 270 covers the right half; starting at 90 it covers the
        // left half.
        canvas.drawArc(bounds, illumination >= 0 ? 270f : 90f, 180f, false, paint);

        paint.setColor(Math.abs(illumination) > 0.5f ? litColor : shadowColor);

        // At |illumination| 0.5 the width is 0, leaving just the half disc; at 1.0 it is height -
        // 2, so a lit ellipse fills the other half and the whole disc shows lit.
        float visibleWidth = (height - 2) * ((Math.abs(illumination) - 0.5f) * 2f);

        RectF bounds2 = new RectF((width - visibleWidth) / 2f, 1, (width - visibleWidth) / 2f + visibleWidth, height - 1);
        canvas.drawOval(bounds2, paint);

        canvas.translate(-left, -top);
    }
}
