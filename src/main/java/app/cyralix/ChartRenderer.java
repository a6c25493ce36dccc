/*
 * Projects sky positions onto a square chart and collects labels for the bodies it draws.
 * Directions in topocentric coordinates become azimuth and elevation. projectAngles maps these to
 * x/y: elevation sets the distance from the centre and the screen orientation mirrors the axes.
 * drawBody draws a dot with the shared paint and appends a ChartLabel to labels for later overlap
 * resolution and drawing. It skips bodies below -6°. Static helpers give the chart size,
 * altitude-based colours, zoom-scaled text sizes and direction vectors from celestial coordinates.
 */
package app.cyralix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Surface;

import com.drabemex.base.App;
import com.drabemex.sky_chart.ChartView;
import com.drabemex.viewer_pro.R;

import orbit.Pass;
import orbit.Vector3;

import app.core.ColorUtil;
import app.core.GeoPoint;
import app.core.Settings;
import app.core.Theme;

import java.util.ArrayList;
import java.util.List;

public class ChartRenderer {
    /**
     * Filled by drawBody with one entry per body above the cutoff.
     */
    public final List<ChartLabel> labels = new ArrayList<>(8);
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Context context;

    public final Bitmap sunBitmap;
    public final Bitmap cometBitmap;

    public final ColorFilter sunFilter;
    public final ColorFilter cometFilter;

    /**
     * Controls mirroring in projectAngles; ROTATION_90 and ROTATION_0 leave the axes as computed.
     */
    public int orientation = Surface.ROTATION_90;

    public final Matrix matrix = new Matrix();

    public ChartRenderer(Context context) {
        this.context = context;
        sunBitmap = ChartView.loadBitmap(context, R.drawable.sky_sun);
        cometBitmap = ChartView.loadBitmap(context, R.drawable.sky_comet);

        // Multiply filters tint the bitmaps with theme colours while keeping their shading.
        sunFilter = new PorterDuffColorFilter(Theme.getInstance().highlightColor, PorterDuff.Mode.MULTIPLY);
        cometFilter = new PorterDuffColorFilter(Theme.getInstance().lightColor, PorterDuff.Mode.MULTIPLY);
    }

    public static int chartSize(int maxWidth, int maxHeight) {
        Theme theme = Theme.getInstance();
        // The int cast truncates the margin. Example: width 1080, height 1920 and scaledDensity 3
        // give 1080-24=1056.
        int size = Math.min(maxWidth, maxHeight) - (int) (theme.scaledDensity * 8.0f);

        Context appContext = App.getContext();
        // Shared preferences are loaded lazily the first time an app context is available; without
        // either, big_chart counts as on.
        if (Settings.Setting.preferences == null && appContext != null) {
            Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences prefs = Settings.Setting.preferences;
        boolean bigChart = prefs != null ? prefs.getBoolean("big_chart", true) : true;

        // A small chart gives up two small-text heights; the compound assignment narrows the float
        // result back to int.
        if (!bigChart) size -= theme.smallTextSize * 2;

        return size;
    }

    public final GeoPoint point = new GeoPoint();

    public final void drawLabel(String text, float x, float y, Canvas canvas) {
        // Centred horizontally on x; half the negative ascent moves the baseline down so the text
        // sits about centred on y, less 2 px.
        canvas.drawText(text, x - paint.measureText(text) / 2.0f, y - paint.ascent() / 2.0f - 2, paint);
    }

    public static int altitudeColor(double alt) {
        alt = Math.toDegrees(alt);

        // Example: -6° maps to 0 (black) and -0.83° maps to (5.17)/5.17 = 1, so any altitude at or
        // above that gets the full muted night colour.
        alt += 6.0;
        alt /= 5.17;

        alt = Math.max(0, alt);
        alt = Math.min(1, alt);

        return ColorUtil.blendColors(Color.BLACK, Theme.getInstance().nightMutedColor, (float) alt);
    }

    // Converts an hour angle and a declination in degrees to a distant direction vector.
    public static Vector3 celestialToVector(double hours, double declination) {
        double ra = hours * 0.2617993877991494;
        double dec = declination * 0.017453292519943295;
        // cosDec scales x and y so the direction has unit length before all three share one fixed
        // scale factor.
        double cosDec = Math.cos(dec);
        double x = Math.cos(ra) * cosDec;
        double y = Math.sin(ra) * cosDec;
        double z = Math.sin(dec);
        return new Vector3(x * 9.460730472580799E12, y * 9.460730472580799E12, z * 9.460730472580799E12);
    }

    /**
     * Raw Comparable: comparing with anything but another TimedPosition throws ClassCastException
     * from the cast.
     */
    public static class TimedPosition implements Comparable {
        public final long time;
        public final Vector3 position;

        public TimedPosition(long timestamp, Vector3 position) {
            this.time = timestamp;
            this.position = position;
        }

        @Override
        public int compareTo(Object o) {
            TimedPosition a = this;
            TimedPosition b = (TimedPosition) o;
            // Orders by time ascending with explicit comparisons, avoiding the overflow that
            // subtracting two longs into an int could cause.
            return a.time < b.time ? -1 : a.time == b.time ? 0 : 1;
        }
    }

    public final void projectPassAt(GeoPoint point, Pass pass, long time, int size) {
        // Only the first vector from the propagation result is used as the position.
        Vector3 p = pass.satellite.orbit.propagate(time, false)[0];
        Vector3 g = pass.observer.toTopocentric(time, p);

        // size is passed through unchanged as the projection radius.
        projectPosition(point, g, size);
    }

    public final void drawBody(Vector3 g, float radius, float zoom, Canvas canvas, int size, GeoPoint point, String label, boolean asEllipse, boolean selected) {
        // The negated test also skips a NaN latitude.
        if (!(g.latitudeDegrees() > -6.0)) return;

        Theme theme = Theme.getInstance();
        int color = selected ? theme.brightColor : theme.highlightColor;
        paint.setColor(color);

        // Projects onto a disc of radius size/2, the same radius given to the label as its edge
        // limit.
        projectPosition(point, g, size / 2);
        // With asEllipse only the label is added here; no dot is drawn.
        if (!asEllipse) canvas.drawCircle((float) point.x, (float) point.y, radius, paint);

        float textSize = Theme.getInstance().microTextSize;
        // Example: micro text size 30 at zoom 2 gives 0.85*15 + 0.15*30 = 17.25.
        textSize = interpolate(textSize, zoom, 0.15f);

        // The label is offset one pixel past the dot's radius; the constructor also changes the
        // paint's text size.
        labels.add(new ChartLabel((float) point.x, (float) point.y, radius + 1.0f, size / 2.0f, label, textSize, color, paint));
    }

    public void projectAngles(GeoPoint v, double az, double el, float size) {
        // Elevation in radians becomes a radial fraction: π/2 gives 0 at the centre, 0 gives 1 at
        // the edge, and negative values fall outside the disc.
        el = 1 - el * 2 / Math.PI;

        double x = -el * Math.sin(az);
        double y = -el * Math.cos(az);

        // ROTATION_180 mirrors x only; ROTATION_270 mirrors both axes.
        if (orientation == Surface.ROTATION_180 || orientation == Surface.ROTATION_270) x = -x;
        if (orientation == Surface.ROTATION_270) y = -y;

        v.x = (float) (x * size);
        v.y = (float) (y * size);
    }

    public void projectPosition(GeoPoint v, Vector3 g, int size) {
        // Example: a body on the horizon with longitude 0 gives az=π/2 and lands at (-size, 0)
        // before any mirroring.
        double az = Math.PI / 2 - g.longitude();
        double el = g.latitude();

        projectAngles(v, az, el, size);
    }

    public static float interpolate(float size, float zoom, float weight) {
        // Blends the zoomed size with the unzoomed one, so weight 0.15 keeps 15% of the text from
        // shrinking; a zoom of zero gives infinity.
        return (1.0f - weight) * (size / zoom) + size * weight;
    }
}
