/*
 * Checks the orbit page of the details pane through the helpers of CyraLixFragmentTest, which
 * start the server, reset state, open URIs on the main screen, and find pages, texts and pixels.
 * For a satellite the page shows an info table and three OrbitViewGL views, one for each ViewMode.
 * For a planet or the Sun it shows PlanetsView instead, and for the Moon it shows the orbit views
 * with the no-satellite view. The planet test also drives PlanetsView: it draws it to a bitmap,
 * taps a projected planet, and sends two-finger moves to check the scale limits and the
 * ObjectGroup chosen.
 */
package com.drabemex.orbit;

import static app.cyralix.CyraLixFragmentTest.draw;
import static app.cyralix.CyraLixFragmentTest.near;
import static app.cyralix.CyraLixFragmentTest.open;
import static app.cyralix.CyraLixFragmentTest.page;
import static app.cyralix.CyraLixFragmentTest.passUri;
import static app.cyralix.CyraLixFragmentTest.tap;
import static app.cyralix.CyraLixFragmentTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.ObjectGroup;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.SatelliteStateCache;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.orbit.planets.PlanetsView;
import com.drabemex.viewer_pro.R;

import app.core.GeoPoint;
import app.core.Satellite;
import app.core.Theme;
import app.cyralix.CyraLixFragmentTest;
import orbit.Planet;
import orbit.Sun;
import orbit.Vector3;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The orbit tab of the details pane, opened on the main screen the way the lists open it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrbitFragmentTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started once for the whole class through the shared helper.
        CyraLixFragmentTest.startServer();
    }

    @Before
    public void before() {
        // Each test starts from the state that the shared reset sets up.
        CyraLixFragmentTest.reset();
    }

    @After
    public void after() {
        // Closes what the test opened, so the next test starts with a new screen.
        CyraLixFragmentTest.finish();
    }

    @Test
    public void infoTableAndTheThreeViewsShowTheIss() throws Exception {
        // passUri opens the ISS pass, and page 1 is the orbit tab.
        open(passUri());
        View page = page(1);
        Satellite iss = SatelliteCache.getSatellite(25544);
        assertSame(iss, SatelliteStateCache.getState().satellite);
        assertEquals(View.GONE, page.findViewById(R.id.noSatelliteView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.planetsView).getVisibility());

        // 15.555 revolutions a day, 51.6 degrees; about 400 km up at 7.7 km/s.
        String info = texts(page.findViewById(R.id.infoTable));
        // The regex gives the height, perigee, apogee and velocity a range, since they depend on
        // the time. It ends with both TLE lines of 69 characters: "1 25544U " is 9 characters plus
        // 60, and "2 25544 " is 8 plus 61.
        assertTrue(info, info.matches("Period: 92\\.6 min Velocity: 7\\.[67]\\d km/s Height: [34]\\d\\d km "
                + "Perigee: [34]\\d\\d km Apogee: [34]\\d\\d km Inclination: 51\\.6° 1 25544U .{60}\\n2 25544 .{61} "));
        assertEquals("Trail marks: 5 min", texts(page.findViewById(R.id.segInfoViewGL)).trim());

        // The ground track map (2:1) and the two globes, each with the ISS, the observer and the time.
        int[] ids = {R.id.groundTrackViewGL, R.id.orbitAboveViewGL, R.id.orbitPlaneViewGL};
        // The views are matched to values() by order, so the first id, the ground track, must be
        // in the first mode.
        OrbitViewGL.ViewMode[] modes = OrbitViewGL.ViewMode.values();
        for (int i = 0; i < 3; i++) {
            OrbitViewGL view = page.findViewById(ids[i]);
            assertEquals(modes[i], view.viewMode);
            assertSame(iss, view.selectedSatellite);
            assertTrue(java.util.Arrays.asList(view.satellites).contains(iss));
            // All three views draw at the time of the SECONDARY key.
            assertEquals(TimeKey.SECONDARY.getTimestamp(), view.time);
            // The map is twice as wide as it is high, while the globes are square: a width of 480
            // gives a map 240 high and a globe 480 high.
            assertEquals(i == 0 ? view.getWidth() / 2 : view.getWidth(), view.getHeight());
        }
        OrbitViewGL map = page.findViewById(R.id.groundTrackViewGL);
        assertEquals(LocationTracker.currentObserver(), map.groundStation);
        assertEquals(ObjectGroup.Group.SATELLITES, ObjectGroup.getGroup());
    }

    @Test
    public void planetsViewShowsTheSunAndThePlanetsAndSelectsByTap() throws Exception {
        open(passUri());
        // Opening a body URI after the pass replaces the selection. Index 5 is the body the test
        // checks as Jupiter with ♃ and Planet.ofNumber(5).
        open("detail://body?kind=planet&index=5");
        View page = page(1);
        PlanetsView planets = page.findViewById(R.id.planetsView);
        assertEquals(View.VISIBLE, planets.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.orbitViews).getVisibility());
        String info = texts(page.findViewById(R.id.infoTable));
        // Allows a period from 11.80 to 11.89 years and a speed from 12 to 13.9 km/s.
        assertTrue(info, info.matches("♃ Period: 11\\.8\\d years 1[23]\\.\\d km/s "));
        assertEquals(ObjectGroup.Group.OUTER_PLANETS, ObjectGroup.getGroup());
        // The view starts fully zoomed out, at minScale, with the outer planets group.
        assertEquals(planets.minScale, planets.scale, 0);

        // The Sun in the middle, the selected Jupiter in the bright colour, Mars in the plain one.
        Bitmap bitmap = draw(planets);
        Theme theme = Theme.getInstance();
        GeoPoint point = new GeoPoint();
        // projectTo writes the screen point into point; Vector3.ZERO is the origin, where the Sun
        // stands in heliocentric coordinates.
        planets.projectTo(point, Vector3.ZERO);
        assertTrue(near(bitmap, point.x, point.y, theme.highlightColor));
        planets.projectTo(point, Planet.ofNumber(5).getHelioPosition(planets.time));
        // The selected Jupiter is drawn in dayColorBright, while the Sun and Mars must show
        // highlightColor.
        assertTrue(near(bitmap, point.x, point.y, theme.dayColorBright));
        planets.projectTo(point, Planet.ofNumber(4).getHelioPosition(planets.time));
        assertTrue(near(bitmap, point.x, point.y, theme.highlightColor));

        // A tap on Mars selects it and zooms in to the inner planets.
        tap(planets, new double[]{point.x, point.y});
        assertEquals(Planet.ofNumber(4), SatelliteStateCache.getState().event);
        // The zoom moves over time, and a simulated second lets it reach maxScale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(planets.maxScale, planets.scale, 1e-3 * planets.maxScale);
        assertEquals(ObjectGroup.Group.INNER_PLANETS, ObjectGroup.getGroup());

        // Pinching in shrinks the scale, not below the outer planets' scale.
        float[] scales = new float[3];
        // Each move puts the two pointers 200, 100 and then 1 px apart around x = 240. scales[0]
        // is not checked. From 200 to 100 px the scale halves to maxScale / 2, and the 1 px spread
        // would shrink it a hundred times more, which minScale stops.
        float[] spreads = {200, 100, 1};
        for (int i = 0; i < 3; i++) {
            long now = SystemClock.uptimeMillis();
            MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            // The second pointer needs its own id, 1, for the event to carry two pointers.
            pointers[1].id = 1;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 240 - spreads[i] / 2;
            coords[1].x = 240 + spreads[i] / 2;
            // An ACTION_MOVE with two pointers, both at y = 0, so only the horizontal spread
            // changes.
            planets.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            scales[i] = planets.scale;
        }
        assertEquals(planets.maxScale / 2, scales[1], 1e-3 * planets.maxScale);
        assertEquals(planets.minScale, scales[2], 0);

        // The Sun: the planets view without the table; the Moon: the orbit views, nothing to show.
        open("detail://body?kind=sun");
        page = page(1);
        assertSame(Sun.INSTANCE, SatelliteStateCache.getState().event);
        // For the Sun the planets view is shown, but neither the info table nor the no-satellite
        // view.
        assertArrayEquals(new int[]{View.VISIBLE, View.GONE, View.GONE}, visibilities(page, R.id.planetsView, R.id.infoTable, R.id.noSatelliteView));
        open("detail://body?kind=moon");
        page = page(1);
        // For the Moon the orbit views are back, with the no-satellite view shown over them.
        assertArrayEquals(new int[]{View.GONE, View.VISIBLE, View.VISIBLE}, visibilities(page, R.id.planetsView, R.id.orbitViews, R.id.noSatelliteView));
    }

    /**
     * Returns the visibility of each id in the given order, so one array assertion checks several
     * views.
     */
    static int[] visibilities(View page, int... ids) {
        int[] result = new int[ids.length];
        for (int i = 0; i < ids.length; i++) result[i] = page.findViewById(ids[i]).getVisibility();
        return result;
    }
}
