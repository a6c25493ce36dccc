/*
 * Computes a low-precision Sun direction from a mean anomaly and equation-of-centre series in
 * Julian centuries since J2000, then rotates the ecliptic longitude into equatorial coordinates
 * with zero latitude. positionAt scales that unit vector to km.
 */
package orbit;

/**
 * Calculates Sun position.
 *
 */
public class Sun implements PositionProvider {

    public static final Sun INSTANCE = new Sun();

    /**
     * 0.40909280420293637 rad is about 23.44 degrees; Planet reuses these values.
     */
    public static final double cosObliquity = Math.cos(0.40909280420293637);
    public static final double sinObliquity = Math.sin(0.40909280420293637);

    /** Unit vector towards the Sun in equatorial coordinates. */
    public static Vector3 getSunPosition(long time) {
        double t = TimeUtil.julianCenturiesSinceJ2000(time);

        // mean anomaly
        double M = Math.IEEEremainder(628.3019494 * t + 6.240038674, 2 * Math.PI);
        double center = Math.sin(M) * 0.033418;

        // ecliptic longitude
        double theta = Math.IEEEremainder(t * 0.030016 + (M + 4.93824 + (Math.sin(2.0 * M) * 0.000349 + center)),
                2 * Math.PI);
        double sinTheta = Math.sin(theta);
        return new Vector3(
                Math.cos(theta),
                cosObliquity * sinTheta,
                sinObliquity * sinTheta);
    }

    @Override
    public Vector3 positionAt(long time) {
        // scaled from AU to km
        return getSunPosition(time).scale(1.4959787066E08);
    }

}
