/*
 * Checks that TrajectoryTask returns 100 positions for each of its three modes. Sample 10 of each
 * mode is compared with a position computed straight from the Sgp8Orbit and rotated about Z by the
 * Greenwich sidereal time that the mode calls for.
 */
package app.gl;

import static org.junit.Assert.assertEquals;

import app.core.Satellite;
import astronomy.EarthRotation;
import orbit.Sgp8Orbit;
import orbit.Vector3;

import org.junit.Test;

public class TrajectoryTaskTest {
    /** Mode 1 keeps inertial positions (sky chart), mode 2 turns all by the middle's angle (globe), mode 3 each by its own (map). */
    @Test
    public void modesGiveInertialOrbitOrGroundTrackPositions() {
        Sgp8Orbit orbit = new Sgp8Orbit(Satellite.UNKNOWN.tle);
        long middle = 1428173488075L;
        // 100 samples over 600 s from 300 s before the middle: sample 10 is 240 s before it.
        long at = middle - 240000;
        Vector3 position = orbit.getPosition(at);
        Vector3[][] results = new Vector3[3][];
        for (int mode = 1; mode <= 3; mode++) {
            results[mode - 1] = (Vector3[]) new TrajectoryTask(orbit, middle, 600, 100, mode).get();
            assertEquals(100, results[mode - 1].length);
        }
        // Modes run from 1 to 3 but the arrays are indexed from 0, so expected[k] and results[k]
        // both belong to mode k + 1.
        Vector3[] expected = {position, position.rotateZ(-EarthRotation.greenwichSiderealTime(middle)),
                position.rotateZ(-EarthRotation.greenwichSiderealTime(at))};
        for (int mode = 0; mode < 3; mode++) {
            // Index 10 is the sample at time at, so the three results are checked at the same
            // instant.
            assertEquals(0, results[mode][10].subtract(expected[mode]).magnitude(), 1e-6);
        }
    }
}
