/*
 * Draws a horizontally scrolling timeline on an Android View, where x maps to time around
 * Clock.time at the centre and y maps to an elevation angle. onDraw switches on the view mode's
 * ordinal: the default layout paints a sky gradient from sun events, quarter-hour ticks, an
 * elevation grid, pass tracks and labels that are pushed apart; ordinal 2 draws month ticks and
 * ordinal 1 draws day ticks. The fields scale, window, passes, labelMap and labelCache are shared
 * between refresh, rebuildPasses and onDraw. Dragging moves Clock.time by pixel distance times
 * scale. The observers are registered on attach and unregistered on detach.
 */
package com.drabemex.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import astro.CelestialBody;
import astro.EventCalculator;
import astro.SatellitePass;
import astro.TimelineEvent;

import astro.Sample;
import astro.Target;
import astro.TimeSpan;

import compare.FieldComparator;

import core.Brightness;
import core.ObservableSettings;
import core.ObserverRegistry;
import core.PrefsHolder;
import core.Settings;
import core.Trackable;

import com.drabemex.base.App;
import com.drabemex.observable_keys.CalculatorKey;
import com.drabemex.observable_keys.Selection;
import com.drabemex.observable_keys.SelectionKey;
import com.drabemex.observable_keys.ViewMode;
import com.drabemex.observable_keys.Keys;
import com.drabemex.observable_keys.TimeWindow;
import com.drabemex.observable_keys.ViewType;
import com.drabemex.observable_keys.Clock;

import colors.ColorUtil;

import timelineui.GestureHandler;
import timelineui.Label;
import timelineui.Point;
import timelineui.TimelineObserver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import util.MathUtil;

public class TimelineView extends View {


    /**
     * Mode value handed to TimeWindow.create when the first window is built at construction.
     */
    public static final int DEFAULT_MODE = 0;

    /**
     * 24-hour pattern used for the quarter-hour labels in drawHourTicks, except at half past,
     * which uses the settings date format.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * Top of the plot area below the label strip, set in the constructor to smallTextHeight plus
     * twice the padding; angleToY maps 90 degrees to this y.
     */
    public final float timelineTop;
    /**
     * Read once when the view is built, so later Settings changes do not reach this field, while
     * the drawing methods re-read settings.lineWidth themselves.
     */
    public final float padding = Settings.getInstance().padding;
    public final float strokeWidth = Settings.getInstance().lineWidth;
    public final int majorTickColor;
    public final int minorTickColor;
    public final int elevationColor;
    /**
     * Heights of the sample string "8888-88-88" in textPaint and labelPaint, measured once in the
     * constructor.
     */
    public final int textHeight, smallTextHeight;

    public final Paint trackPaint = new Paint(), labelPaint = new Paint(), textPaint = new Paint();
    public final Paint gridPaint = new Paint();
    public final Paint gradientPaint = new Paint();

    /**
     * Track points per pass, computed the first time a pass is visible in onDraw and reused on
     * later frames for as long as the entry remains.
     */
    public final HashMap<SatellitePass, List<Point>> labelMap;
    /**
     * Label per pass; x is recomputed every frame, but y keeps its value across frames, so the
     * label layout pass in onDraw starts from the last frame's result.
     */
    public final HashMap<SatellitePass, Label> labelCache = new HashMap<>();
    public final GestureDetector gestureDetector;

    /**
     * Re-read in refresh; onDraw chooses its layout from this value's ordinal.
     */
    public ViewMode mode = ViewType.current();
    /**
     * Passes drawn by onDraw, rebuilt by rebuildPasses whenever refresh installs a new window;
     * empty until then.
     */
    public SatellitePass[] passes = new SatellitePass[0];
    /**
     * refresh replaces this only when TimeWindow.update returns a different instance.
     */
    public TimeWindow window = TimeWindow.create(DEFAULT_MODE, Clock.time.getMillis());
    /**
     * Observer tied to the current window; null until refresh first creates one, and replaced
     * together with the window.
     */
    public TimelineObserver timelineObserver;
    public final TimelineObserver settingsObserver;

    /**
     * Milliseconds per pixel, set by updateScale; xToTime, timeToX and the drag handler all
     * multiply or divide by it.
     */
    public float scale;


    public TimelineView(final Context context, final AttributeSet attr) {
        super(context, attr);

        final Settings settings = Settings.getInstance();
        final float strokeWidth = settings.lineWidth;

        majorTickColor = settings.majorColor;
        minorTickColor = settings.minorColor;
        elevationColor = settings.highlightColor;
        labelMap = new HashMap<>();

        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);

        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(settings.textSize);
        textPaint.setColor(settings.majorColor);
        textPaint.setAlpha(0xC0);

        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(settings.smallTextSize);
        labelPaint.setColor(settings.majorColor);

        final Rect bounds = new Rect();
        // Both text heights are measured on the same ten-character date-shaped string, so label
        // rows size from one fixed sample rather than from live text.
        textPaint.getTextBounds("8888-88-88", 0, 10, bounds);
        textHeight = bounds.height();
        labelPaint.getTextBounds("8888-88-88", 0, 10, bounds);
        smallTextHeight = bounds.height();

        // The label strip holds one small text line with padding above and below; ticks and plots
        // start beneath it.
        timelineTop = smallTextHeight + (settings.padding * 2);

        // The scale must be set before any time-to-x conversion, which the drawing and gesture
        // paths rely on.
        updateScale();
        gestureDetector = new GestureDetector(context, new GestureHandler(this));

        // Registered while attached to a window, in onAttachedToWindow.
        settingsObserver = new TimelineObserver(this,
                new Trackable[] {Clock.time, Keys.observable, SelectionKey.observable, CalculatorKey.observable,
                        ViewType.observable,
                        ObservableSettings.theme, ObservableSettings.textScale, SelectionKey.observable,
                        ObservableSettings.dateFormat, ObservableSettings.timeFormat, ObservableSettings.minElevation,
                        ObservableSettings.magnitudeLimit, ObservableSettings.units });
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listening happens only while attached, so a detached view stops receiving updates.
        ObserverRegistry.register(settingsObserver);
        // May still be null if refresh has not yet swapped in a window.
        if (timelineObserver != null) ObserverRegistry.register(timelineObserver);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Mirrors onAttachedToWindow, so each attach pairs with exactly one detach.
        ObserverRegistry.unregister(settingsObserver);
        if (timelineObserver != null) ObserverRegistry.unregister(timelineObserver);
    }

    /** Draws altitude grid */
    public final void drawAltitudeGrid(final Canvas canvas) {
        final Paint paint = gridPaint;
        final Settings settings = Settings.getInstance();
        paint.setColor(settings.gridColor);
        paint.setStrokeWidth(1);
        final float width = getWidth();

        // Five horizontal lines at 0, 22.5, 45, 67.5 and 90 degrees; 0 lands on the view bottom
        // and 90 on timelineTop.
        for (int i = 0; i <= 4; ++i) {
            final float y = angleToY(Math.toRadians(22.5 * i));
            canvas.drawLine(0, y , width, y, paint);
        }

        // The minimum-elevation line is drawn last in the highlight colour so it sits over the
        // grid lines.
        paint.setColor(elevationColor);

        // Lazily open the shared preferences
        final Context context = App.getContext();
        if (PrefsHolder.prefs == null && context != null) {
            PrefsHolder.prefs = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        final SharedPreferences prefs = PrefsHolder.prefs;
        // Reads the stored value as degrees, defaulting to 10 when the key or the preferences are
        // missing; 10 degrees gives y = height - (height - timelineTop) / 9.
        final float y = angleToY(Math.toRadians(prefs != null ? prefs.getFloat("min_elevation", 10.0f) : 10.0f));
        canvas.drawLine(0, y , width, y, paint);
    }

    /** Draws month ticks, labelling January and July */
    public final void drawMonthTicks(final Canvas canvas) {
        final Settings settings = Settings.getInstance();
        final float timelineTop = this.timelineTop;
        final float timelineBottom = getHeight();
        final float strokeWidth = settings.lineWidth;
        // Label baseline; ascent is negative, so subtracting it lowers the baseline until the text
        // top sits half a padding below the view top.
        final float textY = (settings.padding / 2) - labelPaint.ascent();

        // The tick range runs half a label width past each edge, so labels whose ticks lie just
        // off screen still show their visible part.
        final float measureText = labelPaint.measureText("8888-88-88");
        final float minLeft = -(measureText / 2);
        final float maxLeft = (measureText / 2) + getWidth();

        final Calendar calendar = Calendar.getInstance();
        synchronized (calendar) {
            calendar.setTimeInMillis(xToTime(0));
            // Snaps to 1 January, 00:00:00, of the year at the left edge, so ticks always fall on
            // month starts.
            calendar.set(calendar.get(Calendar.YEAR), 0, 1, 0, 0, 0);

            // Steps back a year at a time until the first tick is left of minLeft, so no month at
            // the left edge is missed.
            while (timeToX(calendar.getTimeInMillis()) > minLeft) {
                calendar.add(Calendar.YEAR, -1);
            }

            while (timeToX(calendar.getTimeInMillis()) < maxLeft) {
                final long time = calendar.getTimeInMillis();
                final float x = timeToX(time);
                // January gets the major colour and stroke; January and July also get a
                // full-height line and a date label, while other months get a short tick of
                // smallTextHeight.
                final boolean isMajor = calendar.get(Calendar.MONTH) == Calendar.JANUARY;
                final boolean isLine = isMajor || (calendar.get(Calendar.MONTH) == Calendar.JULY);

                /*draw ticks*/
                gridPaint.setColor(isMajor ? settings.majorColor : settings.minorColor);
                gridPaint.setStrokeWidth(isMajor ? strokeWidth : 1);

                final float length =  isLine ? timelineBottom : timelineTop + smallTextHeight;
                canvas.drawLine(x, timelineTop, x, length, gridPaint);

                /*draw labels */
                if (isLine) {
                    labelPaint.setColor(isMajor ? settings.majorColor : settings.minorColor);
                    final DateFormat format = settings.dateFormat;
                    final String label = format.format(time);
                    // Centres the label on its tick.
                    final float textX = x - (labelPaint.measureText(label) / 2);
                    canvas.drawText(label, textX, textY, labelPaint);
                }

                calendar.add(Calendar.MONTH, 1);
            }
        }
    }

    /** Draws minute ticks with labels every 15 minutes */
    public final void drawHourTicks(final Canvas canvas) {
        final Settings settings = Settings.getInstance();
        final float timelineTop = this.timelineTop;
        final float timelineBottom = getHeight();
        final float strokeWidth = settings.lineWidth;
        final float textY = (settings.padding / 2) - labelPaint.ascent();

        final float measureText = labelPaint.measureText("8888-88-88");
        final float minLeft = -(measureText / 2);
        final float maxLeft = (measureText / 2) + getWidth();

        final Calendar calendar = Calendar.getInstance();
        synchronized (calendar) {
            calendar.setTimeInMillis(xToTime(0));
            // Truncates to the start of the hour at the left edge; the loop below then walks
            // forward one minute at a time.
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Backs up in 15-minute steps until the start lies left of minLeft.
            while (timeToX(calendar.getTimeInMillis()) > minLeft) {
                calendar.add(Calendar.MINUTE, -15);
            }

            while (timeToX(calendar.getTimeInMillis()) < maxLeft) {
                final long time = calendar.getTimeInMillis();
                final float x = timeToX(time);
                final int minutes = calendar.get(Calendar.MINUTE);

                /*draw ticks*/
                gridPaint.setColor(minutes % 60 == 0 ? majorTickColor : minorTickColor);
                gridPaint.setStrokeWidth(minutes % 15 == 0 ? strokeWidth: 1);

                final float length = minutes % 5 == 0 ? timelineBottom : timelineTop + smallTextHeight;
                canvas.drawLine(x, timelineTop, x, length, gridPaint);

                /*draw labels */
                if (minutes % 15 == 0) {
                    labelPaint.setColor(minutes == 0 ? majorTickColor : minorTickColor);
                    // On the hour and at quarter past or quarter to, the label is the HH:mm time;
                    // at half past it is the settings date format.
                    final DateFormat format = minutes == 30 ? settings.dateFormat : timeFormat;
                    final String label = format.format(time);
                    final float textX = x - (labelPaint.measureText(label) / 2);
                    canvas.drawText(label, textX, textY, labelPaint);
                }

                calendar.add(Calendar.MINUTE, 1);
            }
        }
    }

    /**
     * Linear map from radians to y: 0 gives the view bottom and PI/2 gives timelineTop; larger
     * angles go above timelineTop and negative ones go below the view.
     */
    public final float angleToY(final double angle) {
        return getHeight() - (getHeight() - timelineTop) * (float) ((angle * 2) / Math.PI);
    }

    /**
     * The view centre is Clock.time. Example: width 1000 and scale 7500 give x = 0 as 500 * 7500 =
     * 3,750,000 ms, 62.5 minutes before the clock.
     */
    public final long xToTime(final float x) {
        final long offset = (long) ((x - (getWidth() / 2)) *  scale);
        return Clock.time.getMillis() + offset;
    }

    /**
     * Inverse of xToTime, rounded to a whole pixel so that ticks and lines land on pixel
     * boundaries.
     */
    public final float timeToX(final long time) {
        final long offset = time - Clock.time.getMillis();
        return Math.round((offset / scale) + (getWidth() / 2f));
    }

    /**
     * Mode and scale are updated even when hidden; the window check and redraw happen only while
     * the view is shown.
     */
    public final void refresh() {
        mode = ViewType.current();
        updateScale();

        if (isShown()) {
            final long clock = Clock.time.getMillis();
            final TimeWindow newWindow = TimeWindow.update(window, clock);

            // Identity comparison: observers and passes are rebuilt only when update hands back a
            // new window object.
            if (newWindow != window) {
                window = newWindow;
                // The old window's observer is dropped first, so only the current window is
                // observed.
                if (timelineObserver != null) ObserverRegistry.unregister(timelineObserver);
                timelineObserver = new TimelineObserver(this, window);

                ObserverRegistry.register(timelineObserver);
                rebuildPasses();
                invalidate();
            }

            invalidate();
        }
    }

    /**
     * Keeps at most four passes per 15-minute bucket of peak time, plus the selected pass, which
     * is appended last so it is drawn after the rest.
     */
    public final void rebuildPasses() {
        final SatellitePass[] rawPasses = window.getPasses();
        final SatellitePass selected = SelectionKey.current().pass;
        final Hashtable<Long, List<SatellitePass>> groups = new Hashtable<>();

        // Group passes by 15 minute period
        for (final SatellitePass pass : rawPasses) {
            // Bucket index is the peak time divided by 900,000 ms; for example, peaks at 1,800,000
            // and 2,600,000 ms both fall in bucket 2.
            final long index = pass.peak.time / (15 * 60 * 1000L);
            List<SatellitePass> list = groups.get(index);
            if (list == null) groups.put(index, list = new ArrayList<>());
            // The selected pass is left out of every group, so crowding cannot drop it; it is
            // added back below even if it was not in the window's passes.
            if (pass != selected) list.add(pass);
        }

        final ArrayList<SatellitePass> accumulated = new ArrayList<>(rawPasses.length);
        // Hashtable iteration order is unspecified, so the resulting array is not in time order.
        for ( final List<SatellitePass> group : groups.values()) {
            // A crowded group is sorted with FieldComparator(6) and cut to its first four entries.
            if (group.size() <= 4) {
                accumulated.addAll(group);
            } else {
                // Keep only the first four passes of a crowded group
                Collections.sort(group, new FieldComparator(6));
                for (int i = 0; i < 4; ++i) {
                    accumulated.add(group.get(i));
                }
            }
        }

        if (selected != null) accumulated.add(selected);
        passes = accumulated.toArray(new SatellitePass[0]);
    }

    public final void updateScale() {
        final Settings settings = Settings.getInstance();

        // Per ordinal, the scale is a fixed constant divided by the line width. Example: line
        // width 3 in the default mode gives 2,500 ms per pixel, so a 1,080-pixel view spans 45
        // minutes.
        switch (ViewType.current().ordinal()) {
            case 1:
                scale = 1.5E7f / settings.lineWidth;
                break;
            case 2:
                scale = 1.5E8f / settings.lineWidth;
                break;
            default:
                scale = 7.5E3f / settings.lineWidth;
                break;
        }
    }

    @Override public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) return;

        /*draw background*/
        switch (mode.ordinal()) {
            default: {
                final EventCalculator calculator = CalculatorKey.current();
                final float top = timelineTop;
                final float bottom = getHeight();

                // The visible time range; the sky background, crossings and visibility tests all
                // use these edges.
                final long startTime = xToTime(0);
                final long endTime = xToTime(getWidth());

                // A startEvent and endEvent are used to gradients to smoothly fill to the edges.
                final CelestialBody sun = CelestialBody.SUN;

                // Synthetic sun events at both edges let the gradient reach the view edges even
                // when no crossing lies on screen.
                final TimelineEvent startEvent = new TimelineEvent(startTime, 17, sun,
                        calculator.stateAt(sun, startTime));
                final TimelineEvent endEvent = new TimelineEvent(endTime, 16, sun,
                        calculator.stateAt(sun, endTime));
                final List<TimelineEvent> events = new ArrayList<>();
                final List<TimelineEvent> dayNightEvents = Arrays.asList(startEvent, endEvent);
                // Sun crossings of -0.83 and -6 degrees of altitude between the edges add colour
                // changes in between.
                final List<TimelineEvent> riseAndSetEvents = calculator.findCrossings(startTime, endTime, sun, Math.toRadians(-0.83), false);
                final List<TimelineEvent> civilityTimeEvents = calculator.findCrossings(startTime, endTime, sun, Math.toRadians(-6), false);

                events.addAll(dayNightEvents);
                events.addAll(riseAndSetEvents);
                events.addAll(civilityTimeEvents);
                // After sorting with FieldComparator(5), each neighbouring pair fills its span
                // with a gradient from the earlier to the later event's sky colour; N events give
                // N-1 rectangles.
                Collections.sort(events, new FieldComparator(5));

                TimelineEvent previous = null;

                for (final TimelineEvent event : events) {
                    if (previous != null) {
                        final float startX = timeToX(previous.time);
                        final float endX = timeToX(event.time);

                        final Paint paint = gradientPaint;
                        paint.setShader(
                                new LinearGradient(startX, 0, endX, 0,
                                            ColorUtil.skyColor(previous.state),
                                            ColorUtil.skyColor(event.state),
                                        Shader.TileMode.CLAMP));

                        canvas.drawRect(startX, top, endX, bottom, paint);
                    }

                    previous = event;
                }

                // Ticks and grid go over the background but under the tracks and labels.
                drawHourTicks(canvas);
                drawAltitudeGrid(canvas);

                final SatellitePass[] passes = this.passes;
                final EventCalculator calculator2 = CalculatorKey.current();

                final Selection observed = SelectionKey.current();
                final Brightness selectedPass = observed.selected;
                final Target selectedTarget = selectedPass != null ? selectedPass.getTarget() : null;

                final long min = xToTime(0);
                final long max = xToTime(getWidth());

                // A pass is drawn only if its start-to-end range overlaps the visible range and
                // both ends exist.
                for (final SatellitePass pass : passes) {
                    /*check visibility*/
                    final TimeSpan passMinTime = pass.start();
                    final TimeSpan passMaxTime = pass.end();
                    final boolean visible = passMinTime != null && passMaxTime != null
                            && passMinTime.time <= max && passMaxTime.time >= min;

                    if (visible) {
                        final HashMap<SatellitePass, List<Point>> labelMap = this.labelMap;
                        List<Point> points = labelMap.get(pass);
                        final Target passTarget = pass.target;

                        /*calculate path (lazy)*/
                        if (points == null) {
                            final List<Sample> samples = pass.samples;

                            if (samples.isEmpty()) {
                                points = Collections.emptyList();
                            } else {
                                long time = samples.get(0).time;
                                final long tEnd = samples.get(samples.size() - 1).time;

                                // Evaluate satellite state in 20 second intervals
                                final long interval = 20000L;
                                // The capacity fits exactly: samples spanning 600,000 ms give
                                // delta 30, the grid loop adds 31 points from start to end
                                // inclusive, and every sample adds one more.
                                final long delta = (tEnd - time) / interval;
                                final long inserts = samples.size();
                                points = new ArrayList<>((int) (delta + inserts + 1));

                                // Visibility is decided once per pass and applied to the colour of
                                // every point.
                                final boolean isVisible = Brightness.isVisible(passTarget, Keys.value());

                                while (time <= tEnd) {
                                    final Sample sample = new Sample(9, time, calculator2, pass.target);
                                    final int color = MathUtil.toColor(Brightness.levelOf(sample.magnitude, isVisible));
                                    points.add(new Point(time, sample.elevation, color));
                                    time += interval;
                                }

                                for (final Sample sample : samples) {
                                    final int color = MathUtil.toColor(Brightness.levelOf(sample.magnitude, isVisible));
                                    points.add(new Point(sample.time, sample.elevation, color));
                                }

                                Collections.sort(points, new FieldComparator(4));
                            }

                            labelMap.put(pass, points);
                        }

                        // The selected target's track is drawn twice as wide; when something is
                        // selected, other tracks are dimmed to alpha 192.
                        final boolean selected = passTarget.equals(selectedTarget);
                        final Paint paint = trackPaint;
                        paint.setStrokeWidth(strokeWidth * (selected ? 2 : 1));

                        final int alpha = selected || selectedTarget == null ? 255 : 192;

                        final int size = points.size();

                        for (int i = 1; i < size; ++i) {
                            final Point start = points.get(i - 1);
                            final Point end = points.get(i);

                            // setColor also sets alpha, so the alpha must be applied after it on
                            // every segment. Each segment takes the colour of its starting point.
                            paint.setColor(start.color);
                            paint.setAlpha(alpha);

                            canvas.drawLine(timeToX(start.time), angleToY(start.elevation),
                                    timeToX(end.time), angleToY(end.elevation),
                                    paint);
                        }

                    }
                }

                /*draw overlay items*/
                final SatellitePass[] overlayPasses = this.passes;
                final Paint paint = textPaint;
                // The shadow outlines the names against the sky gradient; it is cleared after the
                // labels are drawn.
                paint.setShadowLayer(1, 0, 0, Color.BLACK);

                final Selection observedB = SelectionKey.current();
                final Brightness selectedObs = observedB.selected;
                final Target selectedTarget2 = selectedObs != null ? selectedObs.getTarget() : null;
                final ArrayList<Label> labels = new ArrayList<>(overlayPasses.length);
                final long currentTime = Clock.time.getMillis();

                boolean hasCurrentPass = false;

                // If any pass of the selected target spans the current time, only that target's
                // labels are drawn below.
                for (final SatellitePass pass : overlayPasses) {
                    if (pass.target.equals(selectedTarget2)) {
                        final TimeSpan passMinTime = pass.start();
                        final TimeSpan passMaxTime = pass.end();
                        hasCurrentPass |= passMinTime != null && passMaxTime != null
                                && currentTime >= passMinTime.time && currentTime <= passMaxTime.time;
                    }
                }

                for (final SatellitePass pass : overlayPasses) {
                    final boolean selected = pass.target.equals(selectedTarget2);
                    final Target passTarget = pass.target;

                    // Otherwise the selected target plus every target that Brightness.isHidden
                    // does not exclude is labelled.
                    if ((selected) || (!hasCurrentPass && !Brightness.isHidden(passTarget.name))) {
                        final HashMap<SatellitePass, Label> labelCache = this.labelCache;
                        Label label = labelCache.get(pass);
                        final Sample sample = pass.peak;

                        /*create label (lazy)*/
                        if (label == null) {
                            final String text = passTarget.name;
                            // Sized from the measured name width and one text line plus padding,
                            // placed half a padding above the peak elevation.
                            label = new Label(pass.target,
                                    angleToY(sample.elevation) - (padding / 2),
                                    paint.measureText(text), textHeight + padding);
                            labelCache.put(pass, label);
                        }

                        // x follows the peak time every frame because the axis scrolls with the
                        // clock.
                        label.x = padding / 2 + timeToX(sample.time);
                        labels.add(label);
                    }
                }

                /*perform label positioning simulation*/
                final Settings settings = Settings.getInstance();
                // Five relaxation rounds per frame. Each label gets a spring pull toward anchorY
                // plus a push away from every label it overlaps, and y is updated at once, so
                // later labels in the same round see the new position.
                final int iterations = 5;
                final float forceMagnitude = -0.025f;

                for (int i = 0; i < iterations; i++) {
                    for (final Label label : labels) {
                        // Example: a label 40 pixels below its anchor gets a force of 40 * -0.025
                        // = -1, moving it up one pixel.
                        label.force = (label.y - label.anchorY) * forceMagnitude;

                        for (final Label other : labels) {
                            if ((other != label)
                                    && (other.x < (label.x + label.width))
                                    && ((other.x + other.width) > label.x)
                                    && (other.y < (label.y + label.height))
                                    && ((other.y + other.height) > label.y))
                            {
                                // Half of each overlap direction. Example: a label at y 100 and an
                                // other at y 120, both 30 high, give overlap1 = 5 and overlap2 =
                                // 25, so the label is pushed up by the smaller amount, 5.
                                final float overlap1 = ((label.y + label.height) - other.y) / 2;
                                final float overlap2 = ((other.y + other.height) - label.y) / 2;

                                if ((overlap1 > 0) && (overlap2 > 0)) {
                                    label.force += (overlap1 < overlap2) ? -overlap1 : overlap2;
                                } else if (overlap1 > 0) {
                                    label.force -= overlap1;
                                } else if (overlap2 > 0) {
                                    label.force -= overlap2;
                                }

                            }
                        }

                        // Clamped at timelineTop so labels never rise into the tick-label strip.
                        label.y = Math.max(label.y + label.force, top);
                    }
                }

                final int textY = textHeight;

                for (final Label label : labels) {
                    paint.setAlpha(label.target.equals(selectedTarget2) ? 255 : 192);
                    // The baseline sits half of one text line plus padding below the label's top.
                    canvas.drawText(label.target.name, label.x, (textY + settings.padding) / 2 + label.y, paint);
                }

                // Removes the shadow so it does not stay on textPaint after the overlay.
                paint.clearShadowLayer();
            }
                break;

            case 2:
                // The month view has no background or passes, only ticks and the grid.
                drawMonthTicks(canvas);
                drawAltitudeGrid(canvas);
                break;
            case 1: {
                final Settings settings = Settings.getInstance();
                final float timelineTop = this.timelineTop;
                final float timelineBottom = getHeight();
                final float strokeWidth = settings.lineWidth;
                final float textY = (settings.padding / 2) - labelPaint.ascent();

                final float measureText = labelPaint.measureText("8888-88-88");
                final float minLeft = -(measureText / 2);
                final float maxLeft = (measureText / 2) + getWidth();

                final Calendar calendar = Calendar.getInstance();
                synchronized (calendar) {
                    calendar.setTimeInMillis(xToTime(0));
                    // Day 0 in a lenient Calendar rolls to the last day of the previous month, at
                    // midnight, so the walk starts just before a month start.
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 0, 0, 0, 0);

                    // Backs up a month at a time until the first tick is left of minLeft.
                    while (timeToX(calendar.getTimeInMillis()) > minLeft) {
                        calendar.add(Calendar.MONTH, -1);
                    }

                    while (timeToX(calendar.getTimeInMillis()) < maxLeft) {
                        final long time = calendar.getTimeInMillis();
                        final float x = timeToX(time);
                        // First days of the month get a major full-height line and a date label;
                        // Sundays get a full-height minor line; other days get short minor ticks.
                        final boolean isMajor = calendar.get(Calendar.DAY_OF_MONTH) == 1;
                        final boolean isMid = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;

                        /*draw ticks*/
                        gridPaint.setColor(isMajor ? settings.majorColor : settings.minorColor);
                        gridPaint.setStrokeWidth(isMajor ? strokeWidth : 1);

                        final float length = isMajor || isMid ? timelineBottom : timelineTop + smallTextHeight;
                        canvas.drawLine(x, timelineTop, x, length, gridPaint);

                        /*draw labels */
                        if (isMajor) {
                            labelPaint.setColor(majorTickColor);
                            final DateFormat format = settings.dateFormat;
                            final String label = format.format(time);
                            final float textX = x - (labelPaint.measureText(label) / 2);
                            canvas.drawText(label, textX, textY, labelPaint);
                        }

                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }

                drawAltitudeGrid(canvas);
            }
            break;
        }

        /*draw cursor*/
        final Settings settings = Settings.getInstance();
        final Paint paint = gridPaint;
        paint.setColor(settings.highlightColor);
        paint.setStrokeWidth(settings.lineWidth);
        // The cursor marks the centre, where Clock.time sits, and is drawn after every mode's
        // content so it stays on top.
        final float midX = Math.round(getWidth()/2f);
        canvas.drawLine(midX, 2, midX, getHeight(), paint);
    }

    /**
     * Touch x and clock time saved on ACTION_DOWN; each ACTION_MOVE measures the drag from these,
     * not from the previous move.
     */
    public float touchX;
    public long dragStartTime;

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        // The gesture detector sees every event before the drag handling below.
        gestureDetector.onTouchEvent(event);

        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                Clock.touching = true;
                touchX = event.getX();
                dragStartTime = Clock.time.getMillis();
            } break;

            case MotionEvent.ACTION_MOVE: {
                Clock.touching = false;
                // Dragging right moves time earlier, so the content follows the finger. Example:
                // with a scale of 2,500, 40 pixels to the right sets the clock 100,000 ms before
                // dragStartTime.
                final float dX = (event.getX() - touchX) * scale;
                final long time = dragStartTime - (long) dX;
                // Both clocks are set to the same dragged time.
                Clock.time.setMillis(time);
                Clock.linked.setMillis(time);
                invalidate();
            } break;
        }

        // Always consuming the event keeps the whole gesture stream coming to this view.
        return true;
    }

    @Override
    public final void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A change in visibility can show the view, and refresh updates the window only while the
        // view is shown.
        refresh();
    }

}
