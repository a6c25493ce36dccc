/*
 * Checks the per-frame values that OrbitRenderer.update works out for the map and the two globe
 * modes, without running GL: the sun direction, the observer's pin and footprint, the satellite
 * and trail vertices, and the camera matrices. The expected positions come from the ISS orbit at
 * TIME, rotated by minus the Greenwich sidereal time into the Earth-fixed frame, where longitude
 * and latitude can be read directly.
 */
package com.drabemex.orbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import app.core.Satellite;
import astronomy.EarthRotation;
import orbit.GroundStation;
import orbit.Sgp8Orbit;
import orbit.Vector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The per-frame state the render thread gives the GL programs (GL itself does not run here). */
@RunWith(RobolectricTestRunner.class)
public class OrbitRendererTest {
    static final long TIME = 1428173488075L; // 2015-04-04 18:51:28 UTC

    @Test
    public void mapAndGlobesPlaceTheSunTheObserverTheTrailAndTheCamera() {
        Satellite iss = new Satellite(25544, 12, "ISS", "", Satellite.UNKNOWN.tle, "", "", -1.8f, -3.9f, true, false, false);
        // The station stands at the geodetic 50 N, while the pin below uses the geocentric 49.81
        // N.
        GroundStation station = GroundStation.fromLatLon("", "", 50, 10);
        Sgp8Orbit orbit = iss.getOrbit();
        Vector3 now = orbit.getPosition(TIME).rotateZ(-EarthRotation.greenwichSiderealTime(TIME));

        // Map: the Sun over about 102 W, 5.6 N; the observer's pin (at the geocentric 49.81 N) and the ISS
        // at (lon / 180, lat / 90).
        OrbitRenderer map = new OrbitRenderer(OrbitViewGL.ViewMode.MAP, 480, 240);
        map.update(TIME, station, new Satellite[]{iss}, iss, true);
        Vector3 sun = map.globeRenderer.sunDirection;
        assertEquals(-102, Math.toDegrees(sun.longitude()), 1);
        assertEquals(5.6, Math.toDegrees(sun.latitude()), 0.5);
        // The model matrix is column-major, so elements 12 and 13 are the x and y shifts: 10 E
        // gives 10 / 180 ≈ 0.0556, and 49.81 N gives 49.81 / 90 ≈ 0.5534.
        assertEquals(10 / 180f, map.markerRenderer.modelMatrix[12], 1e-4);
        assertEquals(49.81 / 90, map.markerRenderer.modelMatrix[13], 1e-4);
        // The map spans -1 to 1 on both axes: x is longitude / π and y is latitude / (π / 2).
        assertEquals(now.longitude() / Math.PI, map.satelliteBatch.vertexBuffer.get(0), 1e-4);
        assertEquals(2 * now.latitude() / Math.PI, map.satelliteBatch.vertexBuffer.get(1), 1e-4);
        // The footprint around the observer: about 12 degrees for the ISS above 10 degrees elevation.
        assertEquals(12, Math.toDegrees(Math.acos(map.globeRenderer.minCos)), 1);
        // The trail's middle point is the track at the time rounded down to 5 minutes.
        long rounded = TIME / 300000 * 300000;
        Vector3 mid = orbit.getPosition(rounded).rotateZ(-EarthRotation.greenwichSiderealTime(rounded));
        // Vertex 2 * 250 - 1 = 499, at three floats per vertex, begins at index 1497; its x must
        // be the longitude at the rounded time.
        assertEquals(mid.longitude() / Math.PI, map.trailCache.vertexBuffer.get(3 * (2 * 250 - 1)), 1e-3);

        // Globe above the satellite: the ISS in the middle of the view, in front of the Earth's centre.
        OrbitRenderer above = new OrbitRenderer(OrbitViewGL.ViewMode.GLOBE_ABOVE, 240, 240);
        above.update(TIME, station, new Satellite[]{iss}, iss, true);
        // The unit direction to the ISS lands on the view axis, x = y = 0, one unit in front of
        // the eye, z = -1.
        float[] eye = project(above.viewMatrix, now.normalized());
        assertEquals(0, Math.hypot(eye[0], eye[1]), 1e-3);
        assertEquals(-1, eye[2], 1e-3);
        assertTrue(above.globeRenderer.observerDirection.angleTo(now) < 1e-6);

        // Globe along the orbit normal: the orbit lies in the plane through the Earth's centre.
        OrbitRenderer plane = new OrbitRenderer(OrbitViewGL.ViewMode.GLOBE_PLANE, 240, 240);
        plane.update(TIME, station, new Satellite[]{iss}, iss, true);
        // In the plane view the unit direction to the ISS must sit at depth -2, within 0.02.
        assertEquals(-2, project(plane.viewMatrix, now.normalized())[2], 0.02);
    }

    /** A point of the Earth-fixed frame in eye coordinates (the GL frame takes y, z, x). */
    static float[] project(float[] view, Vector3 v) {
        float[] result = new float[4];
        // Reorders the Earth-fixed x, y and z into the GL frame's y, z and x, with w = 1 so the
        // matrix's translation applies.
        Matrix.multiplyMV(result, 0, view, 0, new float[]{(float) v.y, (float) v.z, (float) v.x, 1}, 0);
        return result;
    }
}
