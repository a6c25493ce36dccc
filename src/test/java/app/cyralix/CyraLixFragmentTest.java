/*
 * Robolectric tests of the sky chart tab. Each test launches ViewerActivity against a local feed
 * server, waits for the catalogue, swaps in a single ISS entry and navigates to a detail URI. It
 * then inspects the ChartView through its fields, drawn pixels, texts, and injected touch and
 * sensor events. The static controller and activity are shared by the open calls within one test;
 * reset clears shared state before each test, and finish destroys the activity and stops the
 * clocks after it. The last test checks ChartRenderer's projection with no activity at all.
 */
package app.cyralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.SatelliteLoader;
import com.drabemex.observable_keys.SatelliteStateCache;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.orbit.OrbitFragment;
import com.drabemex.proto.Star;
import com.drabemex.sky_chart.ChartView;
import com.drabemex.viewer.AlarmScheduler;
import com.drabemex.viewer.ViewerActivity;
import com.drabemex.viewer_pro.R;

import app.core.ColorUtil;
import app.core.EntryCache;
import app.core.EventBus;
import app.core.GeoPoint;
import app.core.Satellite;
import app.core.Settings;
import app.core.Theme;
import catalog.StarCatalog;
import orbit.GroundStation;
import orbit.MoonPosition;
import orbit.Pass;
import orbit.Planet;
import orbit.PositionProvider;
import orbit.SatellitePass;
import orbit.Vector3;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import stubs.SatelliteFeedServer;

/** The sky chart tab of the details pane, opened on the main screen the way the lists open it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CyraLixFragmentTest {
    /** A visible evening pass of the ISS over 50N 10E (2015-04-04, sun 9 degrees down, full Moon rising). */
    public static final long EVENING_PEAK = 1428173488075L;

    /**
     * Null until the first open of a test and again after finish; open launches the activity only
     * while this is null.
     */
    static ActivityController<ViewerActivity> controller;
    public static ViewerActivity activity;

    /**
     * Runs once for the whole class, before any test builds the main screen.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // The stand-in catalogue feed, for the start of the main screen.
        System.setProperty("satellites.url", SatelliteFeedServer.start(0));
    }

    @Before
    public void before() {
        reset();
    }

    @After
    public void after() {
        finish();
    }

    /** Clears the shared state and settings, and places the observer at 50N 10E. */
    public static void reset() {
        // Static state outlives the activity between tests, so preferences, cached bus values,
        // entries, navigation and the alarm scheduler are cleared before the settings are written
        // again.
        Settings.Setting.preferences = null;
        EventBus.ObservableValue.values.clear();
        EntryCache.getInstance().evictAll();
        NavigationKey.current = null;
        AlarmScheduler.instance = null;
        // Removes sensors added by an earlier test, so only the sensor test sees an accelerometer
        // and a magnetometer.
        ShadowSensorManager.reset();
        Settings.locationMode.setValue(1);
        Settings.latitude.setValue(50f);
        Settings.longitude.setValue(10f);
        Settings.displayedMsgHash.setValue(1);
    }

    /** Ends the main screen and the clocks. */
    public static void finish() {
        // pause, stop and destroy run in lifecycle order, and clearing controller makes the next
        // open launch the activity again.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
        TimeKey.PRIMARY.stop();
        TimeKey.SECONDARY.stop();
        TimeKey.TERTIARY.stop();
    }

    /**
     * Starts the main screen, lets it load the stand-in catalogue, puts the ISS with its April 2015
     * elements in its place and opens a detail location as a tapped row does.
     */
    public static void open(String location) throws InterruptedException {
        if (controller == null) {
            // An explicit MAIN intent naming ViewerActivity starts it the way the launcher would;
            // setup takes it through create, start, resume and visible.
            Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), ViewerActivity.class.getName());
            controller = Robolectric.buildActivity(ViewerActivity.class, launch).setup();
            activity = controller.get();
            // Waiting until the cache holds the feed's four satellites puts the single-ISS update
            // below after the first load, with the current time as the update time.
            waitFor(() -> SatelliteCache.getAllSatellites().size() == 4);
            SatelliteCache.update(Collections.singletonList(new Satellite(25544, 12, "ISS", "", Satellite.UNKNOWN.tle,
                    "145.990 FM", "145.800 FM", -1.8f, -3.9f, true, false, false)), System.currentTimeMillis());
        }
        activity.onLocationSelected(NavigationKey.create(location));
        // Idling the main looper runs the navigation's fragment transactions and posted work
        // before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the loader thread, background tasks and the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round queues a latch task on SatelliteLoader.executor and fails if that task has
        // not run within 20 s. It then advances the main looper by 20 ms and tests the condition.
        // At 600 rounds with a real 20 ms sleep each, at least 12 s of sleeping pass before the
        // AssertionError.
        for (int i = 0; i < 600; i++) {
            CountDownLatch done = new CountDownLatch(1);
            SatelliteLoader.executor.execute(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The view of a tab of the details pane, once the window has laid it out. */
    public static View page(int tab) {
        // Switching the pager and idling lets it attach the tab's fragment. Tab 0 looks for
        // CyraLixFragment and any other index for OrbitFragment, keeping the last match among the
        // child fragments.
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        ((ViewPager) details.getView().findViewById(R.id.pager)).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        View view = null;
        Class<?> type = tab == 0 ? CyraLixFragment.class : OrbitFragment.class;
        for (Fragment fragment : details.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) view = fragment.getView();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The 100 ms idle lets layout run; a width above zero shows the view has been measured,
        // which draw and screen rely on.
        assertTrue(view.getWidth() > 0);
        return view;
    }

    /** The visible texts of a view and its children, joined by spaces. */
    public static String texts(View view) {
        // Hidden and gone views count as empty, and a TextView adds its own text plus one space. A
        // non-empty result therefore always ends with a space, as the regular expressions below
        // expect.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    public static Bitmap draw(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out;
        // createBitmap rejects a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether a pixel within 2 px of (x, y) has nearly the colour. */
    public static boolean near(Bitmap bitmap, double x, double y, int color) {
        // Scans a 5 by 5 block and sums the red, green and blue differences, ignoring alpha. A
        // pixel (200, 200, 200) against (210, 205, 200) sums to 15 and matches. The point must lie
        // at least 2 px inside the bitmap.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int pixel = bitmap.getPixel((int) x + dx, (int) y + dy);
                if (Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                        + Math.abs(Color.blue(pixel) - Color.blue(color)) < 30) return true;
            }
        }
        return false;
    }

    public static String passUri() {
        return "detail://pass?sat=25544&time=" + EVENING_PEAK;
    }

    /** Screen position of a chart point. */
    static double[] screen(ChartView chart, GeoPoint point) {
        // Chart points are relative to the view's centre, and the halving uses integer division,
        // so on a 481 px wide view x = 10 lands at 250.
        return new double[]{chart.getWidth() / 2 + point.x, chart.getHeight() / 2 + point.y};
    }

    @Test
    public void chartDrawsTheSkyTheBodiesAndThePassTrack() throws Exception {
        open(passUri());
        ChartView chart = page(0).findViewById(R.id.cyraLixView);
        Pass pass = SatelliteStateCache.getState().pass;
        // Opening a pass puts that same Pass object on the chart and starts the chart's time at
        // the pass's rise.
        assertSame(pass, chart.selectedPass);
        assertEquals(pass.findRiseEvent().timestampMillis, chart.time);
        Bitmap bitmap = draw(chart);
        int radius = ChartRenderer.chartSize(chart.getWidth(), chart.getHeight()) / 2;
        GroundStation station = LocationTracker.currentObserver();

        // Black sky after dusk inside the horizon, nothing outside it.
        assertTrue(station.sunElevationAt(chart.time) < Math.toRadians(-6));
        int sky = 0, points = 0;
        // Samples a 7 px grid that leaves out the outer tenth of the radius; more than 80% of the
        // samples must be pure black.
        for (int x = -radius; x < radius; x += 7) {
            for (int y = -radius; y < radius; y += 7) {
                if (Math.hypot(x, y) > radius * 0.9) continue;
                points++;
                if (bitmap.getPixel(chart.getWidth() / 2 + x, chart.getHeight() / 2 + y) == Color.BLACK) sky++;
            }
        }
        assertTrue(sky > points * 0.8);
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(2, chart.getHeight() - 2));

        // The brightest star above the horizon, in the star colour.
        Vector3 brightest = null;
        // Starting at 99 lets any star above the horizon, where the topocentric z is positive,
        // replace the first pick; the lowest magnitude wins.
        float magnitude = 99;
        for (Star star : StarCatalog.getStars()) {
            Vector3 position = station.toTopocentric(chart.time, ChartRenderer.celestialToVector(star.right_ascension, star.declination));
            if (position.z > 0 && star.magnitude < magnitude) {
                brightest = position;
                magnitude = star.magnitude;
            }
        }
        chart.renderer.projectPosition(chart.screenPoint, brightest, radius);
        double[] star = screen(chart, chart.screenPoint);
        // The expected grey level comes from the magnitude, capped at 255: magnitude 0.5 gives 230
        // - 12 = 218, and anything brighter than about -1.04 is clamped to 255.
        int grey = Math.min((int) (230 - magnitude * 24), 255);
        assertTrue(near(bitmap, star[0], star[1], Color.rgb(grey, grey, grey)));
        // StarCatalog's line indices are built by the chart on first use, so they already exist
        // once it has drawn; 18 line entries are expected.
        assertEquals(18, StarCatalog.constellationLineIndices.length);

        // The rising full Moon, lit all over.
        Vector3 moon = station.toTopocentric(chart.time, MoonPosition.moonPosition(chart.time));
        // A positive latitudeDegrees puts the Moon above the horizon before its disc is looked for
        // on the bitmap.
        assertTrue(moon.latitudeDegrees() > 0);
        chart.renderer.projectPosition(chart.screenPoint, moon, radius);
        double[] disc = screen(chart, chart.screenPoint);
        assertTrue(near(bitmap, disc[0], disc[1], Theme.getInstance().moonColor));

        // The peak arrow in the colour of the pass's brightness, and no flare marker around it.
        SatellitePass peak = pass.findBestEvent();
        chart.renderer.projectPassAt(chart.screenPoint, pass, peak.timestampMillis, radius);
        double[] arrow = screen(chart, chart.screenPoint);
        assertTrue(near(bitmap, arrow[0], arrow[1], ColorUtil.colorForMagnitude(peak.brightness)));
        // markerPixels counts exact brightColor pixels in a 21 by 21 window of 441; fewer than 100
        // means no flare marker is drawn at the pass's peak.
        assertTrue(markerPixels(bitmap, arrow) < 100);

        // A flare of the ISS at its peak: the marker covers the satellite's place.
        open("detail://flare?sat=25544&time=" + peak.timestampMillis);
        // The flare URI at the peak's timestamp is opened in the running activity, and the chart
        // is looked up again from the page.
        chart = page(0).findViewById(R.id.cyraLixView);
        assertEquals(peak.timestampMillis, chart.flare.timestampMillis);
        bitmap = draw(chart);
        chart.renderer.projectAngles(chart.screenPoint, chart.flare.azimuth, chart.flare.elevation, radius);
        // More than 300 of the 441 pixels, over two thirds of the window, must carry the marker
        // colour at the flare's azimuth and elevation.
        assertTrue(markerPixels(bitmap, screen(chart, chart.screenPoint)) > 300);
    }

    /** How many pixels within 10 px of (x, y) have the flare marker's colour. */
    static int markerPixels(Bitmap bitmap, double[] at) {
        int count = 0;
        for (int dx = -10; dx <= 10; dx++) {
            for (int dy = -10; dy <= 10; dy++) {
                if (bitmap.getPixel((int) at[0] + dx, (int) at[1] + dy) == Theme.getInstance().brightColor) count++;
            }
        }
        return count;
    }

    @Test
    public void tapsSelectABodyOrAPassAndPinchZooms() throws Exception {
        open(passUri());
        ChartView chart = page(0).findViewById(R.id.cyraLixView);
        // Taps count once the shown time has left the pass's start.
        TimeKey.SECONDARY.refresh(EVENING_PEAK);
        // Refreshing the SECONDARY clock moves the chart's shown time straight to EVENING_PEAK.
        assertEquals(EVENING_PEAK, chart.time);
        Pass pass = SatelliteStateCache.getState().pass;
        // The chart's own pass list must be computed, with no calculation running, before the taps
        // below.
        waitFor(() -> chart.passesKey.getPasses().length > 0 && !chart.passesKey.isCalculating());

        // The Moon, far from the ISS.
        chart.projectPosition(chart.screenPoint, LocationTracker.currentObserver(), MoonPosition.INSTANCE.positionAt(chart.time));
        tap(chart, screen(chart, chart.screenPoint));
        // Selecting the Moon makes it the state's event and clears the selected pass.
        assertSame(MoonPosition.INSTANCE, SatelliteStateCache.getState().event);
        assertNull(SatelliteStateCache.getState().pass);

        // The ISS icon selects its pass again.
        chart.projectPass(chart.screenPoint, pass);
        tap(chart, screen(chart, chart.screenPoint));
        // The reselected pass is compared by peak time with a tolerance of 5000 ms, not by
        // identity with the first Pass.
        assertEquals(pass.peakEvent.timestampMillis, SatelliteStateCache.getState().pass.peakEvent.timestampMillis, 5000);

        // Two fingers spreading apart zoom in, up to 8 times.
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        // The finger pairs give spans of 20, 120, 479 and 479 px at a fixed y of 150. Zoom follows
        // the span's ratio to the starting span, so 120 / 20 = 6, while 479 / 20 = 23.95 is capped
        // at 8.
        float[][] spreads = {{200, 220}, {150, 270}, {0, 479}, {0, 479}};
        int[] actions = {MotionEvent.ACTION_POINTER_2_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        float[] zooms = new float[actions.length];
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = spreads[i][0];
            coords[1].x = spreads[i][1];
            coords[0].y = coords[1].y = 150;
            // Every event carries both pointers; the first one reports the second pointer going
            // down.
            chart.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            zooms[i] = chart.getZoom();
        }
        assertEquals(1f, zooms[0], 0);
        assertEquals(120f / 20f, zooms[1], 1e-3);
        assertEquals(8f, zooms[3], 0);
        // Index 2 is checked as a horizontal offset between 0 and width × (1 - 8); on a 480 px
        // view that range is -3360 to 0.
        assertTrue(chart.matrixValues[2] <= 0 && chart.matrixValues[2] >= chart.getWidth() * (1 - 8));
    }

    public static void tap(View view, double[] at) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap; idling afterwards lets the
        // selection reach SatelliteStateCache before the caller checks it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) at[0], (float) at[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) at[0], (float) at[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sensorsTurnTheChartAndWarnOfMagneticDisturbance() throws Exception {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(manager).addSensor(accelerometer);
        shadowOf(manager).addSensor(magnetometer);
        Settings.cyralixMode.setValue(2);
        open(passUri());
        View page = page(0);
        ChartView chart = page.findViewById(R.id.cyraLixView);
        // Even in this mode no tracker exists until the first readings arrive.
        assertNull(chart.orientationTracker);

        // Lying flat: the compass; the chart turned for the flat phone.
        feed(accelerometer, 40, 0, 0, 9.81f);
        feed(magnetometer, 40, 0, 20, -45);
        // With gravity entirely on z the pitch comes out below -30 degrees, so levelMode stays off
        // and the renderer uses orientation 2.
        assertTrue(chart.orientationTracker != null && chart.orientationTracker.pitch < Math.toRadians(-30));
        assertFalse(chart.levelMode);
        assertEquals(2, chart.renderer.orientation);

        // Held up towards the northern horizon: the level, and the chart turned the other way.
        feed(accelerometer, 1, 0, 9.81f, 0);
        // This field, (0, -45, -20), has a strength of about 49.2 uT, below the 60 uT warning
        // limit.
        feed(magnetometer, 1, 0, -45, -20);
        feed(accelerometer, 200, 0, 9.81f, 0);
        // A slight tremble turns the chart, as the pitch alone does not.
        assertFalse(chart.levelMode);
        feed(accelerometer, 1, 0, 9.81f, 1);
        assertTrue(chart.orientationTracker.pitch > Math.toRadians(-10));
        assertTrue(chart.levelMode);
        assertEquals(3, chart.renderer.orientation);
        // Between -30 and -10 degrees the mode stays as it was.
        boolean[] modes = new boolean[3];
        // After the switch to level mode, -20 keeps it on, -40 turns it off, and the second -20
        // leaves it off, so the mode depends on which threshold was crossed last.
        double[] pitches = {-20, -40, -20};
        for (int i = 0; i < 3; i++) {
            chart.orientationTracker.pitch = Math.toRadians(pitches[i]);
            chart.updateChartMode();
            modes[i] = chart.levelMode;
        }
        assertTrue(modes[0] && !modes[1] && !modes[2]);

        // The warning shows on the next clock tick while the field is stronger than 60 uT.
        View warning = page.findViewById(R.id.compassWarningView);
        TimeKey.PRIMARY.refresh(System.currentTimeMillis());
        assertEquals(View.GONE, warning.getVisibility());
        // (0, 90, 20) gives about 92.2 uT; the warning changes only when the PRIMARY clock ticks,
        // hence the second refresh.
        feed(magnetometer, 1, 0, 90, 20);
        TimeKey.PRIMARY.refresh(System.currentTimeMillis() + 1000);
        assertEquals(View.VISIBLE, warning.getVisibility());
    }

    /** Sends the sensor's reading to the listeners of the sensor, the given number of times. */
    static void feed(Sensor sensor, int times, float... values) {
        // One event is built from the values and delivered the given number of times to the
        // listeners registered for that sensor.
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < times; i++) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
        }
    }

    @Test
    public void withoutSensorsTheChartKeepsItsOrientation() throws Exception {
        open(passUri());
        View page = page(0);
        ChartView chart = page.findViewById(R.id.cyraLixView);
        TimeKey.PRIMARY.refresh(System.currentTimeMillis());
        // With no sensors registered no tracker is made, the renderer stays at orientation 1, and
        // a clock tick leaves the warning hidden.
        assertNull(chart.orientationTracker);
        assertEquals(1, chart.renderer.orientation);
        assertEquals(View.GONE, page.findViewById(R.id.compassWarningView).getVisibility());
    }

    @Test
    public void eventTableListsTheEventsAndTheCurrentPosition() throws Exception {
        // The ISS as a radio satellite: range, range rate and radio links are shown.
        Settings.issAsRadiosat.setValue(true);
        open(passUri());
        View page = page(0);
        String table = texts(page.findViewById(R.id.passTable));
        Pass pass = SatelliteStateCache.getState().pass;
        Theme theme = Theme.getInstance();
        // Rise, climb above 10 degrees, peak, fall below, shadow and set, each with time and direction.
        for (String title : new String[]{"Shown", "Rises", "Above 10°", "Highest", "Enters shadow", "Below 10°", "Sets"}) {
            // The trailing space from texts keeps a title from matching only as the start of a
            // longer word.
            assertTrue(title + " in " + table, table.contains(title + " "));
        }
        // The Highest row reads its title, then the peak time in timeFormat, then the peak
        // elevation rounded to whole degrees.
        assertTrue(table, table.contains("Highest " + theme.timeFormat.format(pass.findBestEvent().timestampMillis)
                + " " + Math.round(Math.toDegrees(pass.findBestEvent().elevation)) + "°"));
        assertEquals(View.GONE, page.findViewById(R.id.noPassView).getVisibility());

        // At the peak: range, range rate near zero, brightness and the uplink shifted by it.
        TimeKey.SECONDARY.refresh(pass.findBestEvent().timestampMillis);
        String extras = texts(page.findViewById(R.id.extrasTable));
        // At the peak the range rate lies between -1 and 1 km/s. The links, given as 145.990 and
        // 145.800 for this satellite, must read 145.9xx and 145.7xx or 145.8xx after the shift.
        assertTrue(extras, extras.matches("Range: \\d+ km Range rate: -?0\\.\\d+ km/s -?\\d\\.\\d mag 145\\.9\\d\\d FM 145\\.[78]\\d\\d FM "));
        assertTrue(texts(page.findViewById(R.id.currentRow)).startsWith("Shown " + theme.timeFormat.format(pass.findBestEvent().timestampMillis)));

        // A planet: its rising and setting, its magnitude and distance.
        open("detail://body?kind=planet&index=5");
        page = page(0);
        PositionProvider jupiter = SatelliteStateCache.getState().event;
        // The body URI's index 5 resolves to Planet.ofNumber(5); its distance must read 4.xxx or
        // 5.xxx AU and its magnitude -2.x.
        assertEquals(Planet.ofNumber(5), jupiter);
        table = texts(page.findViewById(R.id.passTable));
        assertTrue(table, table.contains("Rises") && table.contains("Sets"));
        extras = texts(page.findViewById(R.id.extrasTable));
        assertTrue(extras, extras.matches("Distance: [45]\\.\\d{3} AU -2\\.\\d mag "));
    }

    @Test
    public void planetDistanceCountsAllThreeAxes() throws Exception {
        open("detail://body?kind=planet&index=2");
        View page = page(0);
        // Venus near its conjunction, 2025-03-17 12:00 UTC.
        TimeKey.SECONDARY.refresh(1742212800000L);
        // Pinning the SECONDARY clock to a fixed instant makes the expected 0.285 AU independent
        // of the day the test runs.
        String extras = texts(page.findViewById(R.id.extrasTable));
        assertTrue(extras, extras.startsWith("Distance: 0.285 AU"));
    }

    @Test
    public void chartShowsTheDateOfTheSameDayInAnotherYear() throws Exception {
        open("detail://body?kind=planet&index=5");
        ChartView chart = page(0).findViewById(R.id.cyraLixView);
        // Opens the timeline through its menu item, then presses the date picker button; the
        // dialog that appears is taken from ShadowDialog as the latest one shown.
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        activity.findViewById(R.id.datePickerButton).performClick();
        // Today's day of the year, a year ahead.
        Calendar later = Calendar.getInstance();
        int day = later.get(Calendar.DAY_OF_YEAR);
        // The day of the year is set after a year is added, so day 100 of this year becomes day
        // 100 of the next, whatever the month lengths.
        later.add(Calendar.YEAR, 1);
        later.set(Calendar.DAY_OF_YEAR, day);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> drawn = new ArrayList<>();
        // The anonymous Canvas records only the drawText(String, float, float, Paint) overload and
        // draws nothing for it; the chart's date label must come through that overload to be
        // found.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }
        });
        assertTrue(drawn.toString(), drawn.contains(Theme.getInstance().dateFormat.format(chart.time)));
    }

    @Test
    public void newLocationSubscribesTheChartToItsNewPasses() throws Exception {
        open(passUri());
        ChartView chart = page(0).findViewById(R.id.cyraLixView);
        // A new place, taken by the chart as its listener does on a change of location.
        Settings.latitude.setValue(48f);
        // The saved observer is reloaded from the 48 degree setting and stored as
        // LocationTracker's current value on the bus.
        EventBus.ObservableValue.values.put(LocationTracker.instance, LocationTracker.loadSavedObserver());
        chart.setLocation(NavigationKey.getKey());
        assertEquals(48, Math.toDegrees(chart.passesKey.observer.latitudeRad), 1e-4);
        // The pass key is rebuilt for 48 degrees, and the chart's subscription now includes it.
        assertTrue(chart.dataSubscription.getTopics().contains(chart.passesKey));
    }

    @Test
    public void chartBehindTheOrbitTabLeavesTheBusWhenTheDetailsClose() throws Exception {
        // The sky chart tab is made but never resumed while the orbit tab shows.
        open("detail://orbit?sat=25544");
        // The orbit URI makes the pager show the orbit tab, while the sky chart page next to it
        // still gets a view.
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        ChartView chart = null;
        for (Fragment fragment : details.getChildFragmentManager().getFragments()) {
            if (fragment instanceof CyraLixFragment) chart = fragment.getView().findViewById(R.id.cyraLixView);
        }
        // After going back, the chart's subscription must be absent from every topic's listener
        // list in EventBus.observers.
        activity.goBack();
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.TopicListener subscription = chart.dataSubscription;
        for (List<EventBus.TopicListener> listeners : EventBus.observers.values()) {
            assertFalse(listeners.contains(subscription));
        }
    }

    @Test
    public void zenithProjectsToTheCentreAndTheHorizonToTheEdge() {
        ChartRenderer renderer = new ChartRenderer(RuntimeEnvironment.getApplication());
        GeoPoint point = new GeoPoint();
        // A vector pointing straight up lands at the centre. Only the direction counts, so the
        // vectors of length 5 and 3 act like unit vectors.
        renderer.projectPosition(point, new Vector3(0, 0, 5), 100);
        assertEquals(0, point.x, 1e-9);
        assertEquals(0, point.y, 1e-9);
        // North at the top, east on the left as seen looking up.
        renderer.projectPosition(point, new Vector3(0, 3, 0), 100);
        assertEquals(0, point.x, 1e-9);
        // Screen y grows downward, so north, the +y axis, maps to -100, the top edge at radius
        // 100.
        assertEquals(-100, point.y, 1e-9);
        renderer.projectPosition(point, new Vector3(3, 0, 0), 100);
        assertEquals(-100, point.x, 1e-9);
        // Mirrored chart: east on the right; 45 degrees up lies halfway.
        renderer.orientation = 2;
        renderer.projectPosition(point, new Vector3(1, 0, 1), 100);
        // In orientation 2 east, the +x axis, goes to the right. (1, 0, 1) is 45 degrees up, half
        // of the 90 degree zenith angle, so it lands 50 px from the centre.
        assertEquals(50, point.x, 1e-9);
        assertEquals(0, point.y, 1e-9);
    }
}
