/*
 * Turns a UTC millisecond time into the Earth's rotation angle. It evaluates a cubic polynomial in
 * days and centuries since J2000, folds the result into one turn and returns it in radians.
 */
package astronomy;

import orbit.TimeUtil;

/**
 * Rotation of the Earth about its axis.
 */
public abstract class EarthRotation {

    /**
     * Greenwich mean sidereal time, in radians within [0, 2pi), for a UTC time in milliseconds
     * (UT1 taken as UTC). Rotating an inertial vector by minus this angle gives Earth-fixed
     * coordinates.
     */
    public static double greenwichSiderealTime(long timeMillis) {
        // days and Julian centuries since J2000
        double d = (timeMillis - TimeUtil.epochJ2000Millis) / 8.64E07;
        double t = d / 36525.0;
        double degrees = 280.46061837 + 360.98564736629 * d + 0.000387933 * t * t - t * t * t / 38710000.0;
        degrees %= 360.0;
        // Java's % keeps the sign of the dividend, so a time before the epoch can leave, say, -10
        // degrees, which becomes 350.
        if (degrees < 0.0) {
            degrees += 360.0;
        }
        return Math.toRadians(degrees);
    }
}
