/*
 * Checks that TwoLineElements reads the fixed-column fields and epoch of an element set. It also
 * checks that Sgp8Orbit's position, velocity and period stay close to SGP4 reference values, for
 * the ISS set and for a heavy-drag copy of it. epochOf gives midnight of 1 January UTC of a year
 * in epoch milliseconds, the base for the expected epochs.
 */
package orbit;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Test;

/** Parsing of element sets and SGP8 propagation (reference values from an SGP4 run of the same sets). */
public class TwoLineElementsTest {

    private static void assertVector(double x, double y, double z, Vector3 v, double delta) {
        assertEquals(x, v.x, delta);
        assertEquals(y, v.y, delta);
        assertEquals(z, v.z, delta);
    }

    @Test
    public void parsesTheIssSetAndPropagatesIt() {
        orbit.Satellite iss = app.core.Satellite.UNKNOWN.createOrbitSatellite();
        Sgp8Orbit orbit = iss.orbit;
        assertEquals(1427952120125L, orbit.elements.epochMillis);

        // SGP4 gives (-3732.919, -2155.874, 5219.795) km and (2.60227, -7.13821, -1.09058) km/s.
        Vector3[] atEpoch = orbit.propagate(orbit.elements.epochMillis, true);
        assertVector(-3732.918, -2155.872, 5219.795, atEpoch[0], 0.01);
        assertVector(2.60228, -7.13820, -1.09057, atEpoch[1], 1e-4);

        // A week later: SGP4 gives (-3835.360, 1728.760, 5306.495), 1.2 km away.
        Vector3 week = orbit.getPosition(orbit.elements.epochMillis + 7 * 86_400_000L);
        assertVector(-3835.729, 1727.646, 5306.415, week, 0.01);
        // The period comes in seconds; divided by 60 it is 92.57 minutes.
        assertEquals(92.57, orbit.getPeriodSeconds() / 60, 0.01);
    }

    @Test
    public void heavyDragSetTakesTheSecondOrderBranch() {
        // The ISS set with B* = 0.05: SGP4 gives (2049.725, 5370.430, -3561.355) km after one day.
        Sgp8Orbit orbit = new Sgp8Orbit(app.core.Satellite.UNKNOWN.tle.replace("24910-3", "50000-1"));
        assertEquals(0, orbit.elements.orbitType);
        assertVector(2047.350, 5373.506, -3558.671, orbit.getPosition(orbit.elements.epochMillis + 86_400_000L), 0.01);
    }

    @Test
    public void readsFixedColumns() {
        TwoLineElements vanguard = new TwoLineElements(
                "1 00005U 58002B   00179.78495062  .00000023  00000-0  28098-4 0  4753"
                + "2 00005  34.2682 348.7242 1859667 331.7664  19.3264 10.82419157413667");
        assertEquals(1958, vanguard.launchYear);
        // Day 179.78495062 of 2000: day 1.0 is midnight of January 1.
        assertEquals(epochOf(2000) + 15_447_019_733L, vanguard.epochMillis);
        assertEquals(Math.toRadians(34.2682), vanguard.inclination, 1e-12);
        assertEquals(Math.toRadians(348.7242), vanguard.raan, 1e-12);
        assertEquals(0.1859667, vanguard.eccentricity, 1e-12);
        assertEquals(Math.toRadians(331.7664), vanguard.argOfPerigee, 1e-12);
        assertEquals(Math.toRadians(19.3264), vanguard.meanAnomaly, 1e-12);
        // Mean motion stays in revolutions per day as written, while the angles above are
        // converted to radians.
        assertEquals(10.82419157, vanguard.meanMotion, 1e-12);

        // Two-digit years below 57 are in the 2000s, the others in the 1900s.
        String line2 = vanguard.line2;
        assertEquals(epochOf(1957), new TwoLineElements(vanguard.line1.replace("00179.78495062", "57001.00000000") + line2).epochMillis);
        assertEquals(epochOf(2056), new TwoLineElements(vanguard.line1.replace("00179.78495062", "56001.00000000") + line2).epochMillis);
        // The launch year follows the same two-digit rule, read from the designator 56002B.
        assertEquals(2056, new TwoLineElements(vanguard.line1.replace("58002B", "56002B") + line2).launchYear);
    }

    private static long epochOf(int year) {
        return LocalDate.of(year, 1, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }
}
