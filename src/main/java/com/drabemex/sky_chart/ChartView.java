/*
 * Draws a circular sky chart around the observer and handles taps that pick a satellite or a sky
 * body. Stars, constellations, comets, planets, moon, sun, the selected pass track and the chart
 * rim are drawn by drawSky into an offscreen bitmap. onDraw copies that bitmap and then draws the
 * live layer on top: the icons and labels of active satellites, the time text, and the level or
 * compass marker. setTime, updateChartMode and the event bus listener decide when the bitmap has
 * to be redrawn and when a plain invalidate is enough. All of these steps read the shared fields
 * time, selectedPass, flare, selectedBody and passesKey, and they share the renderer's paint and
 * orientation.
 */
package com.drabemex.sky_chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.drabemex.base.App;
import com.drabemex.observable_keys.CometRepository;
import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.PassesKey;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.SatelliteStateCache;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.proto.Comet;
import com.drabemex.proto.Constellation;
import com.drabemex.proto.ConstellationLine;
import com.drabemex.proto.ConstellationLines;
import com.drabemex.proto.Constellations;
import com.drabemex.proto.Star;
import com.drabemex.viewer_pro.R;

import orbit.Flare;
import orbit.GroundStation;
import orbit.MoonPosition;
import orbit.Pass;
import orbit.Planet;
import orbit.PositionProvider;
import orbit.Satellite;
import orbit.SatellitePass;
import orbit.Sgp8Orbit;
import orbit.Sun;
import orbit.TimedEvent;
import orbit.Vector3;

import app.gl.TrajectoryTask;
import app.core.AppLog;
import app.core.ColorUtil;
import app.core.EventBus;
import app.core.GeoPoint;
import app.core.PlanetDrawer;
import app.core.Settings;
import app.core.Theme;
import app.list.SortComparator;
import app.cyralix.ChartLabel;
import app.cyralix.ChartRenderer;
import app.cyralix.OrientationTracker;
import app.cyralix.ZoomView;

import catalog.StarCatalog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Sky chart view interpreting azimuth and elevation angles as polar coordinates.
 */
@SuppressLint("InlinedApi")
public class ChartView extends ZoomView {

    /** Currently shown time. */
    public long time = TimeKey.SECONDARY.getTimestamp();

    /** Currently highlighted pass (or {@code null} for none). */
    public Pass selectedPass = null;

    /**
     * Holds the passes whose satellites get icons, labels and tap hit-tests. subscribeToData
     * replaces it through PassesKey.getCached, and setLocation recreates it.
     */
    public PassesKey passesKey = PassesKey.create(time, 0);

    /** Currently highlighted flare (or {@code null} for none). */
    public Flare flare = null;

    /** Currently highlighted body (or {@code null} for none). */
    public PositionProvider selectedBody = null;

    /**
     * Holds the time of the last drawSky run. setTime compares a new time against it to decide
     * whether the buffered sky is stale.
     */
    public long lastDrawTime = 0;

    /**
     * Records whether the selected pass was active at the last drawSky run. setTime rebuilds the
     * buffer when this flips, so the track and arrow appear or vanish.
     */
    public boolean passVisible;

    /**
     * Offscreen copy of the drawSky output, sized to the view. It is null before the first layout,
     * and also when both bitmap allocations in rebuildBuffer fail.
     */
    public Bitmap buffer = null;

    /** Reads device orientation. */
    public OrientationTracker orientationTracker;

    /**
     * The single live event bus listener for this view. subscribeToData swaps it out, and
     * onDetachedFromWindow drops it.
     */
    public EventBus.BaseTopicListener dataSubscription;

    /** Whether the level is drawn instead of the compass arrow. */
    public boolean levelMode = false;

    /**
     * Drawing helper for the buffered sky. Its paint, point and labels are scratch state reused by
     * each drawSky step, and its orientation field picks the chart layout.
     */
    public final ChartRenderer renderer;
    /**
     * The five satellite icons are rasterised once here, because onDraw picks one of them for
     * every active pass on every frame.
     */
    public final Bitmap issIcon;
    public final Bitmap satelliteIcon;
    public final Bitmap starlinkIcon;
    public final Bitmap radiosatIcon;
    public final Bitmap rocketIcon;
    /**
     * Labels for the live satellite layer in onDraw. They are kept apart from renderer.labels,
     * which belong to the buffered sky.
     */
    public final List<ChartLabel> labels = new ArrayList<>(8);
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * screenPoint and path are scratch objects reused by onDraw, projectPass and onTouchEvent, so
     * these paths allocate nothing for them.
     */
    public final GeoPoint screenPoint = new GeoPoint();
    public final Path path = new Path();
    /**
     * Holds the bodies a tap can select in onTouchEvent. Planet number 3 is absent here, although
     * drawSky draws planets 1 to 6.
     */
    public final PositionProvider[] bodies = {
        Sun.INSTANCE,
        MoonPosition.INSTANCE,
        Planet.ofNumber(1),
        Planet.ofNumber(2),
        Planet.ofNumber(4),
        Planet.ofNumber(5),
        Planet.ofNumber(6)
    };

    /** Creates a new empty sky chart view. */
    public ChartView(Context context, AttributeSet attrs) {
        // The icons and renderer are set before updateChartMode, because that call may run
        // rebuildBuffer. rebuildBuffer returns early while the view still has zero size.
        super(context, attrs);
        renderer = new ChartRenderer(context);
        issIcon = loadBitmap(context, R.drawable.sky_iss);
        satelliteIcon = loadBitmap(context, R.drawable.sky_satellite);
        starlinkIcon = loadBitmap(context, R.drawable.sky_starlink);
        radiosatIcon = loadBitmap(context, R.drawable.sky_radiosat);
        rocketIcon = loadBitmap(context, R.drawable.sky_rocket);

        setSoftwareLayer(this);
        subscribeToData();
        updateChartMode();
    }

    /**
     * Rasterises a drawable resource to an ARGB bitmap at its intrinsic size. Below API 21 the
     * drawable is wrapped and mutated first, so drawing it does not change the shared resource
     * state. Bitmap.createBitmap throws when either intrinsic dimension is not positive.
     */
    public static Bitmap loadBitmap(Context context, int id) {
        Drawable drawable = AppCompatResources.getDrawable(context, id);
        if (Build.VERSION.SDK_INT < 21) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns {@code true} if the time lies between the rise and end events of the pass.
     */
    public static boolean isPassActive(Pass pass, long time) {
        // A missing rise event makes start Long.MAX_VALUE and a missing end makes limit
        // Long.MIN_VALUE. Either way the range is empty, so the pass is never active.
        if (pass == null) return false;
        TimedEvent rise = pass.riseEvent;
        TimedEvent end = pass.belowHorizonEvent;
        long start = rise != null ? rise.timestampMillis : Long.MAX_VALUE;
        long limit = end != null ? end.timestampMillis : Long.MIN_VALUE;
        return time >= start && time <= limit;
    }

    // use a software layer below API 18
    private static void setSoftwareLayer(View view) {
        // A software layer is required below API 18 for the clipPath and drawTextOnPath calls used
        // in drawSky.
        if (Build.VERSION.SDK_INT < 18) view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /** Draws the sky chart in inertial space on the canvas. */
    public final void drawSky(Canvas canvas) {
        // update state
        long drawTime = lastDrawTime = time;
        // The track and the direction arrow are drawn only when the selected pass is active at
        // this draw time. The result is also saved in passVisible, which setTime uses.
        Pass pass;
        if (passVisible = isPassActive(selectedPass, drawTime)) {
            pass = selectedPass;
        } else {
            pass = null;
        }

        // set matrix
        canvas.concat(matrix);

        // draw sky background
        ChartRenderer renderer = this.renderer;
        // Fields are copied to locals, so each step below sees one consistent selection for the
        // whole draw.
        Flare flare = this.flare;
        PositionProvider selectedBody = this.selectedBody;
        // This reads lastDrawTime, which was set just above to this.time, so every object is
        // computed for the same instant.
        long time = this.lastDrawTime;
        int chartWidth = getWidth(), chartHeight = getHeight();
        float zoom = getZoom();
        // size is the chart diameter in pixels, and radius = size / 2 corresponds to the horizon,
        // 90 degrees from the zenith.
        int size = ChartRenderer.chartSize(chartWidth, chartHeight);
        // From here on, coordinates are relative to the chart centre. The outer matrix set just
        // above also applies zoom and pan.
        canvas.translate(chartWidth / 2, chartHeight / 2);
        // The background disc takes its colour from the sun's elevation for the current observer,
        // so the sky colour follows day, twilight and night.
        renderer.paint.setColor(ChartRenderer.altitudeColor(LocationTracker.currentObserver().sunElevationAt(time)));
        int radius = size / 2;
        canvas.drawCircle(0, 0, radius, renderer.paint);

        // Paired with the restore after the flare step. The circular clip keeps sky objects inside
        // the disc, while the rim, ticks and direction letters drawn after the restore may extend
        // past it.
        canvas.save();
        Path path = new Path();
        path.addCircle(0, 0, radius, Path.Direction.CCW);
        canvas.clipPath(path);

        // draw astronomical objects
        GroundStation station = pass != null ? pass.observer : LocationTracker.currentObserver();
        // Labels from the constellation names, planets, moon and sun gather here during the draw.
        // They are de-overlapped and painted together after the sun.
        renderer.labels.clear();
        // Star positions are converted to the horizon frame once, in catalog order. The
        // constellation lines and the star dots both index this list.
        List<Star> stars = StarCatalog.getStars();
        int starCount = stars.size();
        List<Vector3> starPositions = new ArrayList<>(starCount);
        for (int i = 0; i < starCount; i++) {
            Star star = stars.get(i);
            starPositions.add(station.toTopocentric(time,
                    ChartRenderer.celestialToVector(star.right_ascension.doubleValue(), star.declination.doubleValue())));
        }

        // constellation lines, more opaque on denser screens
        int lineColor = Theme.getInstance().constellationLineColor;
        // scaledDensity is truncated to an int. Densities 1, 2 and 3 replace the alpha byte while
        // keeping the RGB, for example color & 0xffffff | 0x66000000 at density 2. Any other
        // density keeps the theme's own alpha.
        int density = (int) Theme.getInstance().scaledDensity;
        if (density == 1) {
            lineColor = lineColor & 0xffffff | 0x44000000;
        } else if (density == 2) {
            lineColor = lineColor & 0xffffff | 0x66000000;
        } else if (density == 3) {
            lineColor = lineColor & 0xffffff | 0x99000000;
        }
        renderer.paint.setColor(lineColor);
        // A stroke width of 0 draws Android's one-pixel hairline, whatever the zoom matrix is.
        renderer.paint.setStrokeWidth(0);
        Context context = renderer.context;
        // The parsed lines are cached in a static StarCatalog field, so they are decoded once for
        // all views. On a read failure the cached array is empty rather than null, so the load is
        // not retried.
        if (StarCatalog.constellationLineIndices == null) {
            List<ConstellationLine> lines;
            InputStream stream = null;
            try {
                stream = context.getResources().openRawResource(R.raw.constellation_lines);
                lines = ConstellationLines.ADAPTER.decode(stream).lines;
            } catch (IOException e) {
                AppLog.warning("Could not read constellation lines message", e);
                lines = Collections.emptyList();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // map Hipparcos numbers to star indices
            int[][] indices = new int[lines.size()][];
            List<Star> catalogStars = StarCatalog.getStars();
            // Maps each Hipparcos number to its position in the star list. If a number appears
            // twice, the later star wins, because HashMap.put replaces the earlier value.
            HashMap<Integer, Integer> indexByHip = new HashMap<>();
            int catalogSize = catalogStars.size();
            for (int i = 0; i < catalogSize; i++) {
                indexByHip.put(catalogStars.get(i).hip, i);
            }
            int lineCount = lines.size();
            for (int i = 0; i < lineCount; i++) {
                List<Integer> hips = lines.get(i).hips;
                indices[i] = new int[hips.size()];
                for (int k = 0; k < hips.size(); k++) {
                    Integer index = indexByHip.get(hips.get(k));
                    // A number missing from the catalog becomes index 0. This keeps every stored
                    // index inside starPositions.
                    indices[i][k] = index != null ? index.intValue() : 0;
                }
            }
            StarCatalog.constellationLineIndices = indices;
        }
        int[][] lineIndices = StarCatalog.constellationLineIndices;
        // Each line is a polyline through its stars. A segment is drawn when at least one end is
        // at or above the horizon (z >= 0), so lines that cross the horizon run out to the clipped
        // rim instead of stopping at the last visible star.
        for (int i = 0; i < lineIndices.length; i++) {
            boolean previousVisible = false;
            double lastX = 0.0;
            double lastY = 0.0;
            for (int k = 0; k < lineIndices[i].length; k++) {
                Vector3 position = starPositions.get(lineIndices[i][k]);
                renderer.projectPosition(renderer.point, position, radius);
                boolean visible = position.z >= 0.0;
                if (k != 0 && (visible || previousVisible)) {
                    canvas.drawLine((float) lastX, (float) lastY, (float) renderer.point.x,
                            (float) renderer.point.y, renderer.paint);
                }
                lastX = renderer.point.x;
                lastY = renderer.point.y;
                previousVisible = visible;
            }
        }

        // stars
        Theme starTheme = Theme.getInstance();
        float scaledDensity = starTheme.scaledDensity;
        List<Star> visibleStars = StarCatalog.getStars();
        int visibleCount = visibleStars.size();
        for (int i = 0; i < visibleCount; i++) {
            Vector3 position = starPositions.get(i);
            // Only stars strictly above the horizon (z > 0) are drawn.
            if (position.z > 0.0) {
                Star star = visibleStars.get(i);
                float magnitude = star.magnitude;
                float maxSize = 0.7f * scaledDensity + 2.8f;
                // The linear size law gives maxSize at magnitude -1.44 and 0.5 at magnitude 5. For
                // example, at scaledDensity 2: maxSize = 4.2 and slope ≈ -0.5745, so a magnitude 0
                // star gets 4.2 - 1.44·0.5745 ≈ 3.37, scaled by 2/2, before the zoom
                // interpolation.
                float slope = (maxSize - 0.5f) / -6.44f;
                float starSize = ChartRenderer.interpolate((slope * magnitude + (maxSize - -1.44f * slope)) * scaledDensity / 2f,
                        zoom, 0.15f);
                // Stars whose on-screen radius, starSize times zoom, falls under 0.3 × density are
                // skipped completely, dot and name alike.
                if (starSize * zoom >= 0.3f * scaledDensity) {
                    renderer.projectPosition(renderer.point, position, radius);
                    renderer.paint.setColor(starTheme.starColor);
                    // Brighter stars are more opaque. Magnitude 0 gives alpha 230 and magnitude 5
                    // gives 110, while magnitude -1.44 gives 264, which is capped at 255.
                    renderer.paint.setAlpha(Math.min((int) (230f - magnitude * 24f), 255));
                    canvas.drawCircle((float) renderer.point.x, (float) renderer.point.y, starSize,
                            renderer.paint);
                    // Star names start past zoom 2.3, but their alpha is clamp(zoom / 3 - 1.3, 0,
                    // 1). That is still 0 up to zoom 3.9 and reaches full opacity at zoom 6.9.
                    if (zoom > 2.3f && !star.name.isEmpty()) {
                        renderer.paint.setColor(starTheme.labelColor);
                        renderer.paint.setAlpha((int) (Math.max(0.0, Math.min(zoom / 3f - 1.3f, 1.0)) * 255.0));
                        // Single-character names are drawn at half the micro text size, and longer
                        // names at two thirds.
                        float scale = star.name.length() == 1 ? 0.5f : 0.67f;
                        renderer.paint.setTextSize(ChartRenderer.interpolate(starTheme.microTextSize * scale, zoom, 0.15f));
                        canvas.drawText(star.name, (float) renderer.point.x + starSize + 1f,
                                (float) renderer.point.y - renderer.paint.ascent() / 2f - 1f, renderer.paint);
                    }
                }
            }
        }

        // constellation names
        if (zoom > 1.3f) {
            renderer.paint.setTextSize(ChartRenderer.interpolate(Theme.getInstance().microTextSize, zoom, 0.15f));
            renderer.paint.setColor(Theme.getInstance().constellationColor);
            renderer.paint.setAlpha((int) (Math.min(zoom / 3f - 0.3f, 1.0) * 255.0));
            Context constellationContext = renderer.context;
            // Loaded lazily into a static field and cached even when empty after a read failure,
            // in the same way as the constellation lines above.
            if (StarCatalog.constellations == null) {
                List<Constellation> constellations;
                InputStream stream = null;
                try {
                    stream = constellationContext.getResources().openRawResource(R.raw.constellations);
                    constellations = Constellations.ADAPTER.decode(stream).constellations;
                } catch (IOException e) {
                    AppLog.warning("Could not read constellations message", e);
                    constellations = Collections.emptyList();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                StarCatalog.constellations = constellations;
            }
            List<Constellation> constellations = StarCatalog.constellations;
            int constellationCount = constellations.size();
            for (int i = 0; i < constellationCount; i++) {
                Constellation constellation = constellations.get(i);
                Vector3 position = station.toTopocentric(time,
                        ChartRenderer.celestialToVector(constellation.right_ascension, constellation.declination));
                renderer.projectPosition(renderer.point, position, radius);
                renderer.drawLabel(constellation.name, (float) renderer.point.x, (float) renderer.point.y,
                        canvas);
            }
        }

        // comets with tails pointing away from the sun
        Theme cometTheme = Theme.getInstance();
        // The sun is projected first, even when it is below the horizon, to give each comet's
        // bitmap a direction.
        Vector3 sunReference = station.toTopocentric(time, Sun.INSTANCE.positionAt(time));
        renderer.projectPosition(renderer.point, sunReference, radius);
        double sunX = renderer.point.x;
        double sunY = renderer.point.y;
        List<Comet> comets = CometRepository.instance.comets;
        int cometCount = comets.size();
        for (int i = 0; i < cometCount; i++) {
            Comet comet = comets.get(i);
            Vector3 cometPosition = station.toTopocentric(time,
                    ChartRenderer.celestialToVector(comet.right_ascension, comet.declination));
            renderer.projectPosition(renderer.point, cometPosition, radius);
            float cometWidth = renderer.cometBitmap.getWidth();
            float cometHeight = renderer.cometBitmap.getHeight();
            renderer.matrix.reset();
            // These steps move the bitmap's bottom centre to the origin, turn it by -90 degrees,
            // turn it again by the screen angle from the comet toward the sun, and finally move it
            // to the comet's position.
            renderer.matrix.postTranslate(-cometWidth / 2f, -cometHeight);
            renderer.matrix.postRotate(-90f);
            double angle = Math.toDegrees(Math.atan2(sunY - renderer.point.y, sunX - renderer.point.x));
            renderer.matrix.postRotate((float) angle);
            renderer.matrix.postTranslate((float) renderer.point.x, (float) renderer.point.y);
            renderer.paint.setAlpha(255);
            renderer.paint.setColor(Color.WHITE);
            // The comet tint is cleared right after the bitmap, so the label and all later paint
            // uses are not filtered.
            renderer.paint.setColorFilter(renderer.cometFilter);
            canvas.drawBitmap(renderer.cometBitmap, renderer.matrix, renderer.paint);
            renderer.paint.setColorFilter(null);
            renderer.paint.setColor(cometTheme.labelColor);
            renderer.paint.setAlpha((int) (Math.min(zoom / 3f - 0.3f, 1.0) * 255.0));
            renderer.paint.setTextSize(ChartRenderer.interpolate(cometTheme.microTextSize * 0.67f, zoom, 0.15f));
            // Half the comet width is divided by zoom to move the label just past the icon.
            canvas.drawText(comet.name, cometWidth / 2f / zoom + (float) renderer.point.x + 1f,
                    (float) renderer.point.y - renderer.paint.ascent() / 2f - 1f, renderer.paint);
        }

        // planets
        float planetDensity = Theme.getInstance().scaledDensity;
        // Planets 1 to 6 are drawn with a size that shrinks with magnitude: (2 - 0.4·mag) ·
        // density. Magnitude 0 gives 2·density and magnitude 5 gives 0, before interpolation. A
        // planet matching selectedBody is drawn as selected.
        for (int number = 1; number <= 6; number++) {
            Planet planet = Planet.ofNumber(number);
            renderer.drawBody(station.toTopocentric(time, planet.positionAt(time)),
                    ChartRenderer.interpolate((2f - planet.getMagnitude(time) * 0.4f) * planetDensity, zoom, 0.15f),
                    zoom, canvas, size, renderer.point, PlanetDrawer.getPlanetName(renderer.context, number), false,
                    planet.equals(selectedBody));
        }

        // moon
        MoonPosition moon = MoonPosition.INSTANCE;
        Vector3 moonPosition = station.toTopocentric(time, MoonPosition.moonPosition(time));
        // The moon is drawn only when its topocentric latitude, its elevation, is above 0.
        if (moonPosition.latitudeDegrees() > 0.0) {
            float moonSize = ChartRenderer.interpolate(Theme.getInstance().scaledDensity * 12f, zoom, 0.15f);
            String moonName = renderer.context.getResources().getString(R.string.moon);
            Theme moonTheme = Theme.getInstance();
            boolean moonSelected = moon.equals(selectedBody);
            renderer.drawBody(moonPosition, moonSize / 2f - 1f, zoom, canvas, size, renderer.point, moonName, true,
                    moonSelected);
            int moonColor = moonSelected ? moonTheme.brightColor : moonTheme.moonColor;
            // The unlit part of the phase disc is the moon colour blended with the current sky
            // background colour at ratio 0.8, so it matches the twilight-dependent background.
            int shadowColor = ColorUtil.blendColors(moonColor,
                    ChartRenderer.altitudeColor(LocationTracker.currentObserver().sunElevationAt(time)), 0.8f);
            PlanetDrawer.drawPhase(canvas, time, (float) renderer.point.x, (float) renderer.point.y,
                    moonSize, moonSize, moonColor, shadowColor);
        }

        // sun, shown down to civil twilight
        Sun sun = Sun.INSTANCE;
        Vector3 sunPosition = station.toTopocentric(time, sun.positionAt(time));
        // The sun is still drawn down to -6 degrees. The part below the horizon is outside the
        // clip, so near the rim only the part inside the disc shows.
        if (sunPosition.latitudeDegrees() > -6.0) {
            float sunSize = ChartRenderer.interpolate(Theme.getInstance().scaledDensity * 18f, zoom, 0.15f);
            String sunName = renderer.context.getResources().getString(R.string.sun);
            boolean sunSelected = sun.equals(selectedBody);
            float halfSun = sunSize / 2f;
            renderer.drawBody(sunPosition, halfSun - 1f, zoom, canvas, size, renderer.point, sunName, true,
                    sunSelected);
            renderer.paint.setColor(Color.WHITE);
            // When the sun is selected its bitmap takes the comet filter, otherwise the sun
            // filter. The filter is cleared right after drawing.
            renderer.paint.setColorFilter(sunSelected ? renderer.cometFilter : renderer.sunFilter);
            float left = (float) renderer.point.x - halfSun;
            float top = (float) renderer.point.y - halfSun;
            RectF bounds = new RectF(left, top, left + sunSize, sunSize + top);
            canvas.drawBitmap(renderer.sunBitmap, null, bounds, renderer.paint);
            renderer.paint.setColorFilter(null);
        }
        // Overlaps are resolved only among the labels gathered since the clear above. Star and
        // comet names were drawn directly and take no part.
        ChartLabel.resolveOverlaps(renderer.labels);
        ChartLabel.drawLabels(renderer.labels, canvas, renderer.paint, size);

        // draw pass track colored by brightness
        if (pass != null) {
            Satellite satellite = pass.satellite;
            // Track width is interpolated with factor 0, unlike the 0.15 used for sky objects.
            float trackWidth = ChartRenderer.interpolate(Theme.getInstance().scaledDensity * 2f, zoom, 0f);
            renderer.paint.setStrokeWidth(trackWidth);
            GroundStation observer = pass.observer;
            boolean mask = app.core.Satellite.shouldShow(satellite, NavigationKey.getVisibleCategories());
            Context appContext = App.getContext();
            // Settings.Setting.preferences is a shared static, created on first use here and in
            // the other preference reads below. Without an app context, the defaults apply.
            if (Settings.Setting.preferences == null && appContext != null) {
                Settings.Setting.preferences = appContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }
            SharedPreferences preferences = Settings.Setting.preferences;
            float magLimit = preferences != null ? preferences.getFloat("mag_limit", 3.5f) : 3.5f;
            TimedEvent rise = pass.riseEvent;
            TimedEvent end = pass.belowHorizonEvent;
            // A track needs both the rise and the end event. Without both, no track is drawn.
            if (rise != null && end != null) {
                long start = rise.timestampMillis;
                long stop = end.timestampMillis;
                Sgp8Orbit orbit = pass.satellite.orbit;
                // The trajectory is sampled around the pass midpoint, across the pass duration in
                // seconds, with 128 samples.
                long middle = (start + stop) / 2L;
                TrajectoryTask task = new TrajectoryTask(orbit, middle, (stop - start) / 1000f, 128, 1);
                Vector3[] samples = (Vector3[]) task.get();
                List<ChartRenderer.TimedPosition> track = new ArrayList<>(pass.events.size() + 128);
                for (int k = 0; k < samples.length; k++) {
                    double duration = task.durationSeconds * 1000.0;
                    double steps = task.sampleCount;
                    // Sample k is stamped startTime + k · (durationSeconds · 1000 / sampleCount),
                    // with the step truncated to whole milliseconds. A 600 s pass, for example,
                    // gives a step of 600000 / 128 = 4687.5, so 4687 ms.
                    track.add(new ChartRenderer.TimedPosition((long) (duration / steps) * k + task.startTime, samples[k]));
                }
                for (int k = 0; k < pass.events.size(); k++) {
                    long eventTime = pass.events.get(k).timestampMillis;
                    // Event positions are added so the track passes exactly through each event.
                    // Sorting with TimedPosition's own ordering then merges them among the
                    // samples.
                    track.add(new ChartRenderer.TimedPosition(eventTime, orbit.getPosition(eventTime)));
                }
                Collections.sort(track);
                double lastX = 0.0;
                double lastY = 0.0;
                for (int k = 0; k < track.size(); k++) {
                    ChartRenderer.TimedPosition point = track.get(k);
                    long pointTime = point.time;
                    renderer.projectPosition(renderer.point, observer.toTopocentric(pointTime, point.position), radius);
                    if (k != 0) {
                        SatellitePass state = new SatellitePass(9, pointTime, observer, pass.satellite);
                        // When the satellite passes the category filter but is fainter than the
                        // magnitude limit, NaN is handed to colorForMagnitude for that segment. Each
                        // segment takes the brightness at its later endpoint.
                        float brightness = mask && state.brightness > magLimit ? Float.NaN : state.brightness;
                        renderer.paint.setColor(ColorUtil.colorForMagnitude(brightness));
                        canvas.drawLine((float) lastX, (float) lastY, (float) renderer.point.x,
                                (float) renderer.point.y, renderer.paint);
                    }
                    lastX = renderer.point.x;
                    lastY = renderer.point.y;
                }
            }
        }

        // draw direction arrow at the peak of the pass
        if (pass != null) {
            // For satellites that pass the category filter, the arrow sits at the brightest event.
            // Otherwise it sits at the event from findBestEvent.
            boolean mask = app.core.Satellite.shouldShow(pass.satellite, NavigationKey.getVisibleCategories());
            SatellitePass peak;
            if (mask) {
                peak = pass.findBrightestEvent();
            } else {
                peak = pass.findBestEvent();
            }
            if (peak != null) {
                float brightness = app.core.Satellite.applyMagnitudeLimit(peak.brightness, mask);
                renderer.paint.setColor(ColorUtil.colorForMagnitude(brightness));
                float arrowWidth = ChartRenderer.interpolate(Theme.getInstance().scaledDensity * 2f, zoom, 0f);
                renderer.paint.setStrokeWidth(arrowWidth);
                long peakTime = peak.timestampMillis;
                // Positions 15 s before and after the peak give the direction of motion on screen.
                // The tip is the peak position itself.
                renderer.projectPassAt(renderer.point, pass, peakTime - 15000L, radius);
                double beforeX = renderer.point.x;
                double beforeY = renderer.point.y;
                renderer.projectPassAt(renderer.point, pass, peak.timestampMillis, radius);
                double peakX = renderer.point.x;
                double peakY = renderer.point.y;
                renderer.projectPassAt(renderer.point, pass, peakTime + 15000L, radius);
                double afterX = renderer.point.x;
                double afterY = renderer.point.y;
                double deltaY = beforeY - afterY;
                double deltaX = afterX - beforeX;
                // normal is the unit vector perpendicular to the motion and direction is the unit
                // vector along it. Each arm runs from the tip to tip + (±normal - direction) ·
                // half. For motion to the right, normal = (0, 1) and direction = (1, 0), so the
                // arms end at tip + (-1, ±1)·half: a chevron that points forward.
                double normalScale = 1.0 / Math.hypot(deltaY, deltaX);
                double normalX = deltaY * normalScale;
                double normalY = normalScale * deltaX;
                float arrowSize = ChartRenderer.interpolate(Theme.getInstance().mediumTextSize, zoom, 0f);
                double forwardY = afterY - beforeY;
                double directionScale = 1.0 / Math.hypot(deltaX, forwardY);
                double directionX = deltaX * directionScale;
                double directionY = forwardY * directionScale;
                double halfArrow = arrowSize / 2f;
                float tipX = (float) peakX;
                float tipY = (float) peakY;
                canvas.drawLine(tipX, tipY, (float) ((normalX - directionX) * halfArrow + peakX),
                        (float) ((normalY - directionY) * halfArrow + peakY), renderer.paint);
                canvas.drawLine(tipX, tipY, (float) ((normalX * -1.0 - directionX) * halfArrow + peakX),
                        (float) ((normalY * -1.0 - directionY) * halfArrow + peakY), renderer.paint);
            }
        }

        // draw flare
        if (flare != null) {
            // The flare is marked with the ISS icon, placed at the flare's own azimuth and
            // elevation and tinted with the theme's bright colour.
            Bitmap icon = loadBitmap(renderer.context, R.drawable.sky_iss);
            float w = icon.getWidth() / 2f, h = icon.getHeight() / 2f;
            renderer.projectAngles(renderer.point, flare.azimuth, flare.elevation, size / 2f);
            renderer.paint.setColor(Color.WHITE);
            renderer.paint.setColorFilter(
                    new PorterDuffColorFilter(Theme.getInstance().brightColor, PorterDuff.Mode.MULTIPLY));
            canvas.drawBitmap(icon, (float)renderer.point.x - w, (float)renderer.point.y - h, renderer.paint);
            renderer.paint.setColorFilter(null);
        }

        // The restore removes the circular clip but keeps the matrix and the centre translation,
        // which were applied before the save.
        canvas.restore();

        // draw minimum elevation circle
        Theme theme = Theme.getInstance();
        float chartSize = size;
        Context elevationContext = App.getContext();
        if (Settings.Setting.preferences == null && elevationContext != null) {
            Settings.Setting.preferences = elevationContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences elevationPreferences = Settings.Setting.preferences;
        // Radius size / 2 spans 90 degrees, so one degree is size / 180 pixels. With size 900 and
        // min_elevation 10, the threshold is 50, and the circle is drawn at radius 400.
        float threshold = (elevationPreferences != null ? elevationPreferences.getFloat("min_elevation", 10f) : 10f)
                * chartSize / 180f;
        renderer.paint.setStrokeWidth(theme.scaledDensity);
        renderer.paint.setColor(theme.accentColor);
        renderer.paint.setStyle(Paint.Style.STROKE);
        renderer.paint.setAlpha(96);
        canvas.drawCircle(0, 0, Math.round(chartSize / 2f) - threshold, renderer.paint);
        renderer.paint.setAlpha(255);

        // draw azimuth labels
        float strokeWidth = ChartRenderer.interpolate(theme.scaledDensity, zoom, 0);
        renderer.paint.setStyle(Paint.Style.FILL);
        renderer.paint.setStrokeWidth(strokeWidth * 1.5f);
        renderer.paint.setTextSize(Theme.getInstance().smallTextSize);
        renderer.paint.setColor(theme.secondaryTextColor);
        Context tickContext = App.getContext();
        if (Settings.Setting.preferences == null && tickContext != null) {
            Settings.Setting.preferences = tickContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences tickPreferences = Settings.Setting.preferences;
        float outer;
        float inner;
        float textRadius;
        // With big_chart, which is on by default, the ticks sit just inside the rim and the degree
        // labels further in. Otherwise both sit outside the rim.
        if (tickPreferences != null ? tickPreferences.getBoolean("big_chart", true) : true) {
            outer = radius - 1;
            float tick = theme.scaledDensity * 4f;
            inner = outer - tick;
            textRadius = outer - theme.smallTextSize - tick;
        } else {
            outer = radius + 1;
            inner = theme.scaledDensity * 3f + outer;
            textRadius = theme.scaledDensity * 6f + outer;
        }
        // The circumference converts a text width into degrees of arc. A 20 px label on a 300 px
        // radius, for example, gives 20 · 360 / 1885 ≈ 3.8 degrees.
        float textCircumference = (float) (textRadius * (2. * Math.PI));
        float arcLimit = -textRadius;
        RectF arc = new RectF(arcLimit, arcLimit, textRadius, textRadius);
        Path ring = new Path();
        // A tick is drawn every 15 degrees, 24 in all, with x = sin and y = cos of the angle.
        for (int i = 0; i < 360; i += 15) {
            double angle = Math.toRadians(i);
            float sin = (float)Math.sin(angle), cos = (float)Math.cos(angle);
            renderer.paint.setAlpha(255);
            canvas.drawLine(outer * sin, outer * cos, inner * sin, inner * cos, renderer.paint);

            // The multiples of 90 get a tick but no number, because the direction letters stand
            // there.
            if (i % 90 == 0) continue;
            int labelAngle = i;
            // Orientation 2 mirrors the numbering (i becomes 360 - i) and orientation 3 turns it
            // by 180 degrees, to match the direction letters of each layout.
            if (renderer.orientation == 2) labelAngle = 360 - i;
            if (renderer.orientation == 3) labelAngle = (i + 180) % 360;
            // The width is measured without the degree sign, and the arc is padded by 5 degrees
            // instead.
            float textArc = renderer.paint.measureText(String.format(Locale.US, "%d", labelAngle)) * 360f / textCircumference;
            renderer.paint.setAlpha(128);

            ring.reset();
            String s = String.format(Locale.US, "%d°", labelAngle);
            // For 90 < i < 270 the arc is added with a negative sweep, so the text still reads
            // upright. The text is also shifted by its ascent plus 2·density to stay on the same
            // ring.
            if (i > 90 && i < 270) {
                ring.addArc(arc, textArc / 2f + (270 - i), -(textArc + 5f));
                canvas.drawTextOnPath(s, ring, 0, -renderer.paint.ascent() - theme.scaledDensity * 2f, renderer.paint);
            } else {
                ring.addArc(arc, 270 - i - textArc / 2f, textArc + 5f);
                canvas.drawTextOnPath(s, ring, 0, 0, renderer.paint);
            }
        }
        renderer.paint.setAlpha(255);

        // draw direction labels
        renderer.paint.setTextSize(theme.mediumTextSize);
        Context labelContext = App.getContext();
        if (Settings.Setting.preferences == null && labelContext != null) {
            Settings.Setting.preferences = labelContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences labelPreferences = Settings.Setting.preferences;
        float tl;
        // tl is the radius of the direction letters. It lies inside the rim for big_chart and
        // outside it otherwise.
        if (labelPreferences != null ? labelPreferences.getBoolean("big_chart", true) : true) {
            tl = outer - theme.mediumTextSize / 2f - theme.scaledDensity * 5f;
        } else {
            tl = theme.scaledDensity * 3f + (theme.mediumTextSize / 2f + outer);
        }
        Resources resources = renderer.context.getResources();
        // Orientation 1 puts N at the top and E on the left. Orientation 2 swaps E and W, and
        // orientation 3 puts N at the bottom and E on the right. Any other orientation draws no
        // letters.
        switch (renderer.orientation - 1) {
        case 0:
            renderer.drawLabel(resources.getString(R.string.cyralix_north_abbr), 0, -tl, canvas);
            renderer.drawLabel(resources.getString(R.string.cyralix_south_abbr), 0, tl, canvas);
            renderer.drawLabel(resources.getString(R.string.cyralix_east_abbr), -tl, 0, canvas);
            renderer.drawLabel(resources.getString(R.string.cyralix_west_abbr), tl, 0, canvas);
            break;
        case 1:
            renderer.drawLabel(resources.getString(R.string.cyralix_north_abbr), 0, -tl, canvas);
            renderer.drawLabel(resources.getString(R.string.cyralix_south_abbr), 0, tl, canvas);
            renderer.drawLabel(resources.getString(R.string.cyralix_west_abbr), -tl, 0, canvas);
            renderer.drawLabel(resources.getString(R.string.cyralix_east_abbr), tl, 0, canvas);
            break;
        case 2:
            renderer.drawLabel(resources.getString(R.string.cyralix_north_abbr), 0, tl, canvas);
            renderer.drawLabel(resources.getString(R.string.cyralix_south_abbr), 0, -tl, canvas);
            renderer.drawLabel(resources.getString(R.string.cyralix_east_abbr), tl, 0, canvas);
            renderer.drawLabel(resources.getString(R.string.cyralix_west_abbr), -tl, 0, canvas);
            break;
        }

        // draw elevation circles
        renderer.paint.setStyle(Paint.Style.STROKE);
        // Rings at zenith distances 0, 22.5, 45 and 67.5 degrees. For size 900 their radii are
        // 450, 337, 225 and 112. Only the horizon ring is opaque; the others use alpha 48.
        for (double z = 0; z < 90; z += 22.5) {
            renderer.paint.setAlpha(z == 0 ? 255 : 48);
            canvas.drawCircle(0, 0, (int)((1. - z / 90.) * size / 2.), renderer.paint);
        }
        renderer.paint.setAlpha(255);
        renderer.paint.setStyle(Paint.Style.FILL);

        // restore matrix
        canvas.translate(-chartWidth / 2, -chartHeight / 2);
    }

    /** Projects the current position of the pass's satellite to chart coordinates. */
    public final void projectPass(GeoPoint result, Pass pass) {
        // Uses the view's current time, not lastDrawTime, so live icons follow setTime even while
        // the buffer is kept.
        Sgp8Orbit orbit = pass.satellite.orbit;
        projectPosition(result, pass.observer, orbit.getPosition(time));
    }

    /** Projects a position seen from the observer to chart coordinates. */
    public final void projectPosition(GeoPoint result, GroundStation observer, Vector3 position) {
        Vector3 topocentric = observer.toTopocentric(time, position);
        // The same radius as drawSky is used. The result is relative to the chart centre, before
        // the zoom matrix.
        int size = ChartRenderer.chartSize(getWidth(), getHeight());

        renderer.projectPosition(result, topocentric, size / 2);
    }

    /** Returns the reference time for real-time rendering. */
    public final long getReferenceTime() {
        // A flare takes precedence, then the rise of the selected pass, then its peak. With
        // neither, 0 is returned. onDraw and onTouchEvent skip the live layer and tap picking
        // while time equals this value.
        if (flare != null) return flare.timestampMillis;
        if (selectedPass == null) return 0;
        TimedEvent riseEvent = selectedPass.findRiseEvent();
        return riseEvent != null ? riseEvent.timestampMillis : selectedPass.peakEvent.timestampMillis;
    }

    /** Sets the current time the chart should represent. */
    public void setTime(long time) {
        this.time = time;
        // A rebuild happens only when more than 120000 ms have passed since the buffered draw, or
        // when the selected pass changes its active state. A move from 12:00:00 to 12:01:30, for
        // example, is 90 s, so only the live layer redraws.
        if (Math.abs(time - lastDrawTime) > 120000 ||
                passVisible != isPassActive(selectedPass, time)) rebuildBuffer();
        subscribeToData();
        invalidate();
    }

    /** Clears and rebuilds the chart buffer. */
    public final void rebuildBuffer() {
        // With zero size there is nothing to draw into. onDraw calls this again once the layout is
        // known.
        if (getWidth() == 0 || getHeight() == 0) return;
        // A new bitmap is allocated only when the size changed. The old one is recycled first to
        // free its memory before the larger allocation.
        if(buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
            if (buffer != null) {
                buffer.recycle();
                buffer = null;
            }
            try {
                buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError error) {
                AppLog.error("Can't allocate 32 bit sky chart bitmap", error);
            }
            // RGB_565 uses half the memory of ARGB_8888. If both allocations fail, buffer stays
            // null and onDraw draws the sky directly.
            if (buffer == null) {
                try {
                    buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
                } catch (OutOfMemoryError error) {
                    AppLog.error("Can't allocate 16 bit sky chart bitmap", error);
                    invalidate();
                    return; // fail
                }
            }
        }
        boolean rgb565 = buffer.getConfig() == Bitmap.Config.RGB_565;
        // RGB_565 has no alpha channel, so it is filled with the passive background colour instead
        // of transparent.
        buffer.eraseColor(rgb565 ? Theme.getInstance().passiveBackgroundColor : Color.TRANSPARENT);
        drawSky(new Canvas(buffer));
        invalidate();
    }

    /** Updates the chart mode. */
    public final void updateChartMode() {
        // Without an orientation tracker the pitch is 0, which is above -10 degrees, so level mode
        // is switched on.
        double pitch = orientationTracker != null ? orientationTracker.pitch : 0;
        // Level mode is switched on above the first bound and off below the second. In between, the
        // previous value stays.
        if (pitch > Math.toRadians(-10.)) levelMode = true;
        if (pitch < Math.toRadians(-30.)) levelMode = false;
        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences preferences = Settings.Setting.preferences;
        // The mode is read from the preferences, falling back to 0 when none are available, which
        // the switch below turns into orientation 1.
        int mode = preferences != null ? preferences.getInt("cyralix_mode", 0) : 0;
        // Maps the stored mode to an orientation: stored 1 gives 2, stored 2 gives 3 in level mode
        // and 2 otherwise, and any other value gives 1.
        switch (mode) {
        default: mode = 1; break;
        case 1: mode = 2; break;
        case 2: mode = levelMode ? 3 : 2; break;
        }
        // The buffer is rebuilt only when the orientation actually changes, because changes in
        // device pitch call this repeatedly.
        if (mode != renderer.orientation) {
            renderer.orientation = mode;
            rebuildBuffer();
        }
    }

    /** Updates sky chart subscription. */
    public final void subscribeToData() {
        PassesKey prevPassesKey = passesKey;
        // Re-registers when getCached returns a different key instance or the listener does not
        // watch the key. The old listener is unregistered first, so at most one subscription is live.
        passesKey = PassesKey.getCached(passesKey, time, 2, 2);
        if (passesKey != prevPassesKey || dataSubscription == null || !dataSubscription.topics.contains(passesKey)) {
            if (dataSubscription != null) EventBus.unregister(dataSubscription);
            // The listener watches the passes key, the selection state and the display settings.
            dataSubscription = new EventBus.BaseTopicListener(
                    passesKey, SatelliteStateCache.INSTANCE,
                    Settings.cyralixMode,
                    Settings.magLimit, Settings.minElevation,
                    Settings.displayCategories, Settings.displayTextFilter,
                    Settings.visibleCategories, Settings.textFilter,
                    Settings.issAsRadiosat) {
                // A passes change redraws only the live layer, and a mode change goes through
                // updateChartMode. Any other topic resubscribes and rebuilds the buffered sky.
                @Override
                public void onTopicChanged(EventBus.Topic topic) {
                    if (topic == passesKey) invalidate();
                    else if (topic == Settings.cyralixMode) updateChartMode();
                    else {
                        subscribeToData();
                        rebuildBuffer();
                        invalidate();
                    }
                }
            };
            EventBus.register(dataSubscription);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the subscription that onDetachedFromWindow removed.
        subscribeToData();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detached chart leaves the bus; subscribeToData registers it again on attach.
        if (dataSubscription != null) EventBus.unregister(dataSubscription);
        dataSubscription = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // The buffer is rebuilt when ZoomView marks it dirty or when the view size changed since
        // it was drawn.
        if (dirty || buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
            rebuildBuffer();
            dirty = false;
        }
        int size = ChartRenderer.chartSize(w, h);
        if (buffer != null) {
            // Opaque white paint makes drawBitmap copy the buffer without tint or fading.
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(buffer, 0, 0, paint);
        } else {
            // drawSky leaves the chart matrix applied, so it is undone before the overlays.
            canvas.save();
            drawSky(canvas);
            canvas.restore();
        }

        boolean live;
        Calendar calendar = Calendar.getInstance();
        // The day of year and the year are compared.
        synchronized (calendar) {
            calendar.setTimeInMillis(TimeKey.PRIMARY.getTimestamp());
            int today = calendar.get(Calendar.DAY_OF_YEAR), year = calendar.get(Calendar.YEAR);
            calendar.setTimeInMillis(time);
            live = today == calendar.get(Calendar.DAY_OF_YEAR) && year == calendar.get(Calendar.YEAR);
        }

        // draw time
        Theme theme = Theme.getInstance();
        paint.setColor(theme.textColorSecondary);
        paint.setTextSize(theme.smallTextSize);
        paint.setStrokeWidth(0);
        float y = theme.smallTextSize;
        // The date line appears only when the shown time is not on the current day. y then
        // doubles, so the time goes on a second line.
        if (!live) {
            String date = theme.dateFormat.format(time);
            float width = paint.measureText(date);
            canvas.drawText(date, getWidth() - width - 4 * theme.scaledDensity, y, paint);
            y += y;
        }
        String text = theme.timeFormat.format(time);
        float width = paint.measureText(text);
        canvas.drawText(text, getWidth() - width - 4 * theme.scaledDensity, y, paint);

        // set matrix
        canvas.concat(matrix);
        // The same matrix and centre translation as drawSky, so the live overlays line up with the
        // buffered sky.
        canvas.translate(w / 2, h / 2);

        // draw pass
        if (time != getReferenceTime() || TimeKey.SECONDARY.active) {
            canvas.save();
            labels.clear();
            path.reset();
            path.addCircle(0, 0, (size / 2), Path.Direction.CCW);
            canvas.clipPath(path);
            boolean active = isPassActive(selectedPass, time);

            // draw icons of the satellites active at this time
            Pass[] passes = passesKey.getPasses().clone();
            if (passes.length > 8) Arrays.sort(passes, SortComparator.byBrightness);
            // Walking backwards draws the first entries last, so they end up on top of the others.
            for (int row = passes.length - 1; row >= 0; row--) {
                Pass pass = passes[row];
                if (!isPassActive(pass, time)) continue; // not active at this time, do not show
                Satellite other = selectedPass != null ? selectedPass.satellite : null;
                boolean selected = pass.satellite.equals(other);
                int categoryFilter = NavigationKey.getVisibleCategories();
                boolean mask = app.core.Satellite.shouldShow(pass.satellite, categoryFilter);
                SatellitePass event = new SatellitePass(9, time, pass.observer, pass.satellite);
                // Each icon is tinted by the satellite's magnitude at the shown time, after
                // applyMagnitudeLimit for that category mask.
                float brightness = app.core.Satellite.applyMagnitudeLimit(event.brightness, mask);
                int tint = ColorUtil.colorForMagnitude(brightness);
                PorterDuffColorFilter filter = new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY);
                paint.setColorFilter(filter);

                // draw mark
                paint.setAlpha(255);
                projectPass(screenPoint, pass);
                // The selected satellite is drawn at 24·density instead of 20·density.
                float iconSize = ChartRenderer.interpolate((selected ? 24 : 20) * Theme.getInstance().scaledDensity, getZoom(), 0.15f);
                float left = (float)screenPoint.x - iconSize / 2, top = (float)screenPoint.y - iconSize / 2;
                app.core.Satellite info = SatelliteCache.getSatellite(pass.satellite.catalogNumber);
                int iconRes = info.getIconRes();
                // The icon is chosen by the catalog icon resource first, then a Starlink name
                // test, with the generic satellite icon as the fallback.
                Bitmap icon = iconRes == R.drawable.ic_iss ? issIcon :
                        iconRes == R.drawable.ic_rocket ? rocketIcon :
                        iconRes == R.drawable.ic_radiosat ? radiosatIcon :
                        app.core.Satellite.isStarlink(info.name) ? starlinkIcon : satelliteIcon;
                RectF target = new RectF(left, top, left + iconSize, iconSize + top);
                canvas.drawBitmap(icon, null, target, paint);
                paint.setColorFilter(null);
            }

            int count = 0;
            for (int row = 0; row < passes.length; row++) {
                Pass pass = passes[row];
                if (!isPassActive(pass, time)) continue; // not active at this time, do not show
                Satellite other = selectedPass != null ? selectedPass.satellite : null;
                boolean selected = pass.satellite.equals(other);
                // While the selected pass is active, only the selected satellite gets a label.
                // Otherwise Starlink satellites are left unlabelled, as are any after the first
                // eight.
                if (!selected && (active || count >= 8 || app.core.Satellite.isStarlink(pass.satellite.name))) continue;

                // label the selected satellite and up to eight others
                Theme theme2 = Theme.getInstance();
                float iconSize = ChartRenderer.interpolate((selected ? 24 : 20) * theme2.scaledDensity, getZoom(), 0.15f);
                projectPass(screenPoint, pass);
                int chartSize = ChartRenderer.chartSize(getWidth(), getHeight());
                float textSize = ChartRenderer.interpolate(selected ? theme2.smallTextSize : theme2.microTextSize, getZoom(), 0.15f);
                int color = selected ? theme2.textColorPrimary : theme2.textColorSecondary;
                labels.add(new ChartLabel((float)screenPoint.x, (float)screenPoint.y,
                        iconSize / 2, chartSize / 2,
                        pass.satellite.name, textSize, color, paint));
                count++;
            }
            ChartLabel.resolveOverlaps(labels);
            ChartLabel.drawLabels(labels, canvas, paint, size);
            canvas.restore();
        }

        // draw device tilt
        if (orientationTracker != null) {
            if (levelMode) { // draw level
                double azimuth = orientationTracker.heading, elevation = orientationTracker.pitch;
                int textColor = Theme.getInstance().textColorPrimary;
                // Pitch is clamped at 0, so pointing below the horizon pins the level marker to
                // the rim.
                elevation = Math.max(elevation, 0);
                renderer.projectAngles(screenPoint, azimuth, elevation, size / 2);
                float levelX = (float)screenPoint.x, levelY = (float)screenPoint.y;
                // Size and stroke are divided by zoom, so the marker keeps a fixed on-screen size
                // under the zoom matrix.
                float r = Theme.getInstance().scaledDensity * 12 / getZoom();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Theme.getInstance().scaledDensity * 2 / getZoom());
                paint.setColor(textColor);
                canvas.drawCircle(levelX, levelY, r, paint);
                paint.setAlpha(96);
                canvas.drawLine(levelX, levelY - r, levelX, levelY + r, paint);
                canvas.drawLine(levelX - r, levelY, levelX + r, levelY, paint);
                paint.setAlpha(255);
            } else { // draw compass arrow
                double azimuth = orientationTracker.azimuth;
                Theme theme2 = Theme.getInstance();
                int lineWidth = (int)ChartRenderer.interpolate(theme2.scaledDensity, getZoom(), 0);
                path.reset();
                Context context = App.getContext();
                if (Settings.Setting.preferences == null && context != null) {
                    Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
                }
                SharedPreferences preferences = Settings.Setting.preferences;
                boolean big = preferences != null ? preferences.getBoolean("big_chart", true) : true;
                // The arrow is a triangle: its base lies at radius t, ±0.05 around the azimuth,
                // and its tip at radius b. With big_chart it points inward from the rim; otherwise
                // its tip is at half the shorter view side.
                float t = size / 2 + (big ? -lineWidth : +lineWidth);
                int screen = Math.min(getWidth(), getHeight());
                float b = big ? t - theme2.smallTextSize : screen / 2;
                renderer.projectAngles(screenPoint, azimuth - 0.05, 0, t);
                path.moveTo((float)screenPoint.x, (float)screenPoint.y);
                renderer.projectAngles(screenPoint, azimuth, 0, b);
                path.lineTo((float)screenPoint.x, (float)screenPoint.y);
                renderer.projectAngles(screenPoint, azimuth + 0.05, 0, t);
                path.lineTo((float)screenPoint.x, (float)screenPoint.y);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(theme2.accentColor);
                canvas.drawPath(path, paint);
            }
        }
    }

    public int lastHeight;

    @Override @SuppressLint("DrawAllocation")
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure view size, fitting into an enclosing scroll view
        ViewParent parent = getParent();
        ScrollView scroller = null;
        // Up to four ancestors are searched for a ScrollView, whose measured height limits the
        // chart height.
        for (int i = 0; i < 4; i++) {
            if (parent instanceof ScrollView) {
                scroller = (ScrollView)parent;
                break;
            }
            parent = parent.getParent();
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = scroller != null ? scroller.getMeasuredHeight() :
                MeasureSpec.getSize(heightMeasureSpec);
        // A usable height loses 8 px. A height of 0, or 10000 and above, falls back to the last
        // height.
        if (height != 0 && height < 10000) height -= 8;
        else height = lastHeight;
        lastHeight = height;
        // The chart is square, its side being the smaller of the width and the adjusted height.
        setMeasuredDimension(width, Math.min(width, height));

        // measure again once the height is known
        if (height == 0 || height > 10000) getHandler().post(this::requestLayout);
    }

    public float downX, downY;

    @Override @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // ZoomView still gets every event for zoom and pan. This method adds only tap picking.
        super.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            // Returning true on down makes sure the matching up event arrives.
            return true;
        case MotionEvent.ACTION_UP:
            float travel = Math.abs(event.getY() - downY) + Math.abs(event.getX() - downX);
            // A tap means the finger moved less than 24·density in x plus y distance. At density
            // 2, for example, a 30 + 15 = 45 px move still counts, while 50 px does not.
            boolean tap = travel < Theme.getInstance().scaledDensity * 24;
            if (!tap || time == getReferenceTime()) break;

            // find pass closest to click
            float x = event.getX() - getWidth() / 2f, y = event.getY() - getHeight() / 2f;
            double minDistance = Double.MAX_VALUE;
            Pass pass = null;
            for (Pass row : passesKey.getPasses()) {
                if (!isPassActive(row, time)) continue;
                projectPass(screenPoint, row);
                double distance = Math.hypot(screenPoint.x - x, screenPoint.y - y);
                if (distance < minDistance) {
                    minDistance = distance;
                    pass = row;
                }
            }
            // The pass hit radius is 48·density divided by zoom. The body test below uses
            // 48·density without dividing by zoom.
            pass = minDistance < Theme.getInstance().scaledDensity * 48 / getZoom() ? pass : null;
            if (pass != null) {
                // Selection is published through SatelliteStateCache. The bus listener then
                // resubscribes and rebuilds the chart.
                SatelliteStateCache.SatelliteState state = new SatelliteStateCache.SatelliteState(pass);
                SatelliteStateCache.INSTANCE.setValue(state);
                return true;
            }

            // find object closest to click
            x = event.getX() - getWidth() / 2f;
            y = event.getY() - getHeight() / 2f;
            minDistance = Double.MAX_VALUE;
            PositionProvider body = null;
            for (int k = 0; k < bodies.length; k++) {
                PositionProvider next = bodies[k];
                // Bodies are projected for the current observer at the shown time, whether or not
                // they are above the horizon.
                Vector3 position = next.positionAt(time);
                projectPosition(screenPoint, LocationTracker.currentObserver(), position);
                double distance = Math.hypot(screenPoint.x - x, screenPoint.y - y);
                if (distance < minDistance) {
                    minDistance = distance;
                    body = next;
                }
            }
            body = minDistance < Theme.getInstance().scaledDensity * 48 ? body : null;
            if (body != null) {
                SatelliteStateCache.SatelliteState state = new SatelliteStateCache.SatelliteState(body);
                SatelliteStateCache.INSTANCE.setValue(state);
                return true;
            }

            // click on empty space, reset
            if (SatelliteStateCache.getState().pass != null || SatelliteStateCache.getState().event != null) {
                SatelliteStateCache.SatelliteState state = new SatelliteStateCache.SatelliteState();
                SatelliteStateCache.INSTANCE.setValue(state);
            }
            break;
        }
        // Moves, cancels and ups that are not taps are left to ZoomView's handling.
        return false;
    }

    /** Recreates the passes key and redraws the chart. */
    public void setLocation(URI uri) {
        // The key is rebuilt with the current visible categories, and the chart is resubscribed
        // and redrawn from it.
        passesKey = PassesKey.create(time, NavigationKey.getVisibleCategories());
        subscribeToData();
        rebuildBuffer();
    }
}
