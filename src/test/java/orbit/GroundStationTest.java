/*
 * Checks pass search, event lists, flare detection and Sun, Moon and planet positions for one
 * fixed station against reference times and angles. Every satellite window is counted from the
 * element set's epoch rather than the clock, so the expected values do not drift. issPasses wraps
 * the usual one-day ISS search. codes turns a pass into its event codes and also asserts that
 * their timestamps never go backwards. The tests show these event codes: 1 and 2 for rise and set,
 * 15 for the peak, and 17 for a pass opened by the window edge.
 */
package orbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Passes, flares and sky bodies seen from a station at 50N 10E. Satellite times were checked with an
 * SGP4 run; Sun, Moon and planet values come from PyEphem.
 */
public class GroundStationTest {

    private static final GroundStation STATION = new GroundStation("test", "test", 50, 10, 0);
    /**
     * The reference times below hold only for this element set, because every window starts at its
     * epoch.
     */
    private static final orbit.Satellite ISS = new orbit.Satellite(25544, "ISS", app.core.Satellite.UNKNOWN.tle, -1.8f, false);
    private static final long EPOCH = ISS.orbit.elements.epochMillis;
    /**
     * 86,400,000 ms = 24 × 3,600 × 1,000.
     */
    private static final long DAY = 86_400_000L;
    /** 2015-04-02 00:00 UTC. */
    private static final long APRIL_2 = 1427932800000L;

    /**
     * Searches one day from the epoch for full passes only (the true flag, as
     * fullPassSearchDropsThePassCutByTheWindow shows) with no flare detector. The tests pass π/2
     * as the Sun limit and NaN as the magnitude limit when they want neither filter.
     */
    private static List<Pass> issPasses(GroundStation station, double minElevation, double maxSun, float maxMagnitude) {
        return station.findPasses(Collections.singletonList(ISS), EPOCH, EPOCH + DAY, minElevation, maxSun, true, maxMagnitude, null);
    }

    private static int[] codes(Pass pass) {
        int[] codes = new int[pass.events.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = pass.events.get(i).code;
            // Checking order here means every test that reads codes also asserts that the events
            // are sorted by time.
            assertTrue(i == 0 || pass.events.get(i - 1).timestampMillis <= pass.events.get(i).timestampMillis);
        }
        return codes;
    }

    @Test
    public void findsIssPassesWithRisePeakAndSet() {
        List<Pass> passes = issPasses(STATION, 0, Math.PI / 2, Float.NaN);
        // Six ISS passes rise above the horizon in the day after the epoch.
        assertEquals(6, passes.size());

        Pass pass = passes.get(1);
        // A 1,000 ms tolerance covers the gap to the reference run. Rise to set is 618,257 ms,
        // about 10.3 minutes, and the peak comes 308,887 ms after rise.
        assertEquals(1428006782068L, pass.findRiseEvent().timestampMillis, 1000);
        assertEquals(1428007090955L, pass.findBestEvent().timestampMillis, 1000);
        assertEquals(1428007400325L, pass.findSetEvent().timestampMillis, 1000);
        assertEquals(33.05, Math.toDegrees(pass.peakEvent.elevation), 0.01);
        assertEquals(148.37, Math.toDegrees(pass.peakEvent.azimuth), 0.01);

        // The first pass rises sunlit after dusk and enters the Earth's shadow seconds later.
        Pass dusk = passes.get(0);
        assertEquals(1428001140694L, dusk.riseEvent.timestampMillis, 1000);
        // Rise to fade is only 3,045 ms, so the peak falls in shadow. That is why the peak's
        // brightness is Float.MAX_VALUE while the pass keeps -0.29 as its brightest magnitude.
        assertEquals(1428001143739L, dusk.fadeEvent.timestampMillis, 1000);
        assertEquals(-0.29f, dusk.brightestMagnitude, 0.01f);
        assertEquals(Float.MAX_VALUE, dusk.peakEvent.brightness, 0f);

        // Sun at -6 degrees or lower and magnitude 2 or brighter leave only that pass.
        List<Pass> visible = issPasses(STATION, 0, Math.toRadians(-6), 2f);
        // The Sun limit of -6 degrees is passed as an angle in radians, like minElevation.
        assertEquals(Collections.singletonList(dusk), visible);
    }

    @Test
    public void eventsAreOrderedAndMinElevationIsAnAngle() {
        // 30 degrees is converted to radians; the rise and set below land on exactly that
        // elevation, which shows the limit is an angle.
        Pass pass = issPasses(STATION, Math.toRadians(30), Math.PI / 2, Float.NaN).get(0);
        // Rise and set (1 and 2) bracket the list, with the peak (15) between 11 and 12.
        assertTrue(Arrays.equals(new int[] {1, 11, 15, 12, 2}, codes(pass)));
        assertEquals(30.0, Math.toDegrees(pass.findRiseEvent().elevation), 0.01);
        assertEquals(30.0, Math.toDegrees(pass.findSetEvent().elevation), 0.01);

        // A window opening at the peak starts the pass at its edge (17) without a rise.
        long peak = pass.peakEvent.timestampMillis;
        Pass cut = new Pass(STATION, ISS, peak, peak, peak + 3_600_000L, 0);
        assertEquals(17, cut.events.get(0).code);
        // With no rise event, findRiseEvent falls back to the window-edge event, so it returns the
        // peak time while riseEvent stays null.
        assertEquals(peak, cut.findRiseEvent().timestampMillis);
        assertNull(cut.riseEvent);
        // The set matches the one in the first test because the one-hour window reaches past it.
        assertEquals(1428007400325L, cut.findSetEvent().timestampMillis, 1000);
    }

    @Test
    public void fullPassSearchDropsThePassCutByTheWindow() {
        // A window opening at the peak of the second pass cuts that pass in half.
        long peak = 1428007090955L;
        List<Pass> all = STATION.findPasses(Collections.singletonList(ISS), peak, peak + DAY / 4, 0, Math.PI / 2, false, Float.NaN, null);
        List<Pass> full = STATION.findPasses(Collections.singletonList(ISS), peak, peak + DAY / 4, 0, Math.PI / 2, true, Float.NaN, null);
        // With the flag false the cut pass is kept without a rise. With the flag true it is
        // dropped, so that list is one shorter and starts at the next pass.
        assertNull(all.get(0).riseEvent);
        assertEquals(all.size() - 1, full.size());
        assertEquals(all.get(1).peakEvent.timestampMillis, full.get(0).peakEvent.timestampMillis);
    }

    @Test
    public void nothingRisesWhereNothingCanBeSeen() {
        // 85S lies beyond the ISS's reach, so there is no pass at all.
        assertTrue(issPasses(new GroundStation("south", "south", -85, 10, 0), 0, Math.PI / 2, Float.NaN).isEmpty());
        try {
            // The constructor throws when the satellite is below the horizon at its start time;
            // any RuntimeException satisfies the test.
            new Pass(STATION, ISS, EPOCH, EPOCH, EPOCH + DAY, 0);
            fail("below the horizon at the start time");
        } catch (RuntimeException expected) {
        }

        // Polar night at 80N: no rise or set, and the peak keeps its "none found" marker.
        GroundStation north = new GroundStation("north", "north", 80, 10, 0);
        long december21 = 1450656000000L;
        // With the last flag true the list ends with a code-15 peak event. The Sun's three events
        // and the Moon's two (flag false) below show the same.
        List<StationEvent> events = north.getVisibility(december21, december21 + DAY, Sun.INSTANCE, Math.toRadians(-0.83), true);
        assertEquals(1, events.size());
        assertEquals(15, events.get(0).code);
        assertEquals(-Double.MAX_VALUE, events.get(0).peakElevation, 0);
    }

    @Test
    public void findsIridiumFlares() {
        // The two element lines are joined with nothing between them, the form TwoLineElements
        // reads; 6.0f is also the FlareDetector's first argument.
        orbit.Satellite iridium = new orbit.Satellite(24793, "IRIDIUM 7",
                "1 24793U 97020B   24145.94221896  .00000739  00000+0  25167-3 0  9992"
                + "2 24793  86.3953 339.5728 0002013  81.6332 278.5092 14.35226750416196", 6.0f, false);
        long start = iridium.orbit.elements.epochMillis;
        ArrayList<Flare> flares = new ArrayList<>();
        List<Flare> marked = new ArrayList<>();
        List<Pass> passes = STATION.findPasses(Collections.singletonList(iridium), start, start + DAY, 0, Math.PI / 2, true,
                Float.NaN, new FlareDetector(6f, flares, found -> marked.addAll(Arrays.asList(found))));

        // The marker returns true (addAll changed the list), which stops the search at the first flare.
        assertEquals(2, passes.size());
        // The detector hands the marker the same flares it adds to its own list, so the two lists
        // match.
        assertEquals(flares, marked);
        assertEquals(1, flares.size());
        Flare flare = flares.get(0);
        assertEquals(1716615191844L, flare.timestampMillis, 1000);
        assertEquals(1.97f, flare.magnitude, 0.02f);
        assertEquals(46.16, Math.toDegrees(flare.elevation), 0.05);
        assertEquals(53.07, Math.toDegrees(flare.azimuth), 0.05);
        double[] angles = Flare.solveFlareAngles(flare.timestampMillis, STATION, iridium.orbit, 3, new int[] {0, 1, 2});
        // Only the smallest of the three angles returned for indices 0, 1 and 2 is checked: 2.6
        // degrees, within 0.05.
        assertEquals(2.6, Math.toDegrees(Math.min(angles[0], Math.min(angles[1], angles[2]))), 0.05);
    }

    private static void assertDirection(double raDegrees, double decDegrees, Vector3 position, double toleranceDegrees) {
        // Vector3(ra, dec) builds a direction from angles in radians; the separation is expected
        // to be 0 within the tolerance, in degrees.
        double separation = position.angleTo(new Vector3(Math.toRadians(raDegrees), Math.toRadians(decDegrees)));
        assertEquals(0, Math.toDegrees(separation), toleranceDegrees);
    }

    @Test
    public void placesSunMoonAndPlanetsAndTimesTheirRiseAndSet() {
        long noon = APRIL_2 + DAY / 2;
        assertDirection(11.4307, 4.9099, Sun.getSunPosition(noon), 0.02);
        Vector3 moon = MoonPosition.moonPosition(noon);
        assertDirection(170.6299, 2.1141, moon, 0.02);
        // The distance is checked to within 200 of 405,641, in the units of the returned vector.
        assertEquals(405641, moon.magnitude(), 200);
        // planets: J2000 directions
        assertDirection(135.1823, 17.9955, Planet.ofNumber(5).positionAt(noon), 0.05);
        assertDirection(242.8602, -18.9173, Planet.ofNumber(6).positionAt(noon), 0.05);

        // Sunrise 04:55:35, sunset 17:52:45, moonset 04:02:16, moonrise 16:00:38 UTC (centre at -0.83 degrees).
        double limit = Math.toRadians(-0.83);
        List<StationEvent> sun = STATION.getVisibility(APRIL_2, APRIL_2 + DAY, Sun.INSTANCE, limit, true);
        assertEquals(3, sun.size());
        assertEquals(1, sun.get(0).code);
        // 17,735,000 ms = 4 h 55 min 35 s after midnight, the sunrise in the comment, allowed 10 s
        // either way.
        assertEquals(APRIL_2 + 17_735_000L, sun.get(0).timestampMillis, 10_000);
        assertEquals(2, sun.get(1).code);
        assertEquals(APRIL_2 + 64_365_000L, sun.get(1).timestampMillis, 10_000);
        assertEquals(15, sun.get(2).code);
        // The highest Sun is roughly 90 - 50 + 4.91 = 44.91 degrees, from the station latitude and
        // the noon declination checked above.
        assertEquals(44.90, Math.toDegrees(sun.get(2).peakElevation), 0.01);
        List<StationEvent> moonEvents = STATION.getVisibility(APRIL_2, APRIL_2 + DAY, MoonPosition.INSTANCE, limit, false);
        assertEquals(2, moonEvents.size());
        // Events come in time order, so the moonset (2) at 14,536,000 ms = 4 h 02 min 16 s comes
        // before the moonrise (1).
        assertEquals(2, moonEvents.get(0).code);
        assertEquals(APRIL_2 + 14_536_000L, moonEvents.get(0).timestampMillis, 10_000);
        assertEquals(1, moonEvents.get(1).code);
        assertEquals(APRIL_2 + 57_638_000L, moonEvents.get(1).timestampMillis, 10_000);
    }

    @Test
    public void planetMagnitudesUseThePhaseAngleInOneFrame() {
        // Mars at its 2018 opposition (-2.85) and Saturn at its 2020 opposition (0.10).
        assertEquals(-2.85f, Planet.ofNumber(4).getMagnitude(1532649600000L), 0.1f);
        assertEquals(0.10f, Planet.ofNumber(6).getMagnitude(1595203200000L), 0.1f);
    }
}
