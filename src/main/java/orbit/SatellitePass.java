package orbit;

/**
 * Satellite position data, calculated at a particular time.
 *
 */
public class SatellitePass extends TimedEvent {

    /** Azimuth in radians. */
    public final double azimuth;

    /** Elevation angle above horizon, in radians. */
    public final double elevation;

    /** Distance from ground station in km. */
    public final double distance;

    /**
     * Apparent brightness in magnitudes, or <code>NaN</code> if satellite magnitude is
     * unknown or the sky is too bright, or <code>MAX_VALUE</code> if the satellite is not visible.
     */
    public final float brightness;

    /** Sun elevation (radians) at or below which a brightness is estimated. */
    public static final double CIVIL_TWILIGHT = Math.toRadians(-6);

    /** True if the satellite is sunlit (always true for codes 13 and 14). */
    public final boolean visible;

    public SatellitePass(int code, long time, GroundStation station, Satellite satellite) {
        super(time, code);

        Sgp8Orbit orbit = satellite.orbit;
        Vector3 position = station.toTopocentric(time, orbit.propagate(time, false)[0]);
        // Sun position scaled from AU to km
        Vector3 sunPosition = station.toTopocentric(time, Sun.getSunPosition(time).scale(1.4959787066E08));
        azimuth = Math.PI / 2 - position.longitude();
        elevation = position.latitude();
        distance = position.magnitude();
        // Codes 13 and 14 count as sunlit without a shadow check. Otherwise a positive horizon
        // angle means the satellite is clear of Earth's shadow.
        visible = code == 14 || code == 13 || orbit.getHorizonAngle(time) > 0;
        // Order matters: an unknown magnitude yields NaN even for a satellite in shadow. MAX_VALUE
        // therefore only marks a known-magnitude satellite out of sunlight.
        if (Float.isNaN(satellite.magnitude)) {
            brightness = Float.NaN; // unknown magnitude
        } else if (!visible) {
            brightness = Float.MAX_VALUE; // not visible
        } else {
            // A Sun elevation exactly at civil twilight still counts as dark enough.
            if (station.sunElevationAt(time) <= CIVIL_TWILIGHT) {
                float apparentMagnitude = (float) (satellite.magnitude +
                        GroundStation.estimateMagnitude(distance,
                                sunPosition.angleTo(position)));
                brightness = apparentMagnitude;
            } else {
                brightness = Float.NaN;
            }
        }
    }

    public SatellitePass(long time, int code, double azimuth, double elevation,
            double distance, float brightness, boolean visible) {
        super(time, code);
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.distance = distance;
        this.brightness = brightness;
        this.visible = visible;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SatellitePass that = (SatellitePass) o;

        if (Double.compare(that.azimuth, azimuth) != 0) return false;
        if (Double.compare(that.elevation, elevation) != 0) return false;
        if (Double.compare(that.distance, distance) != 0) return false;
        // Float.compare treats NaN as equal to NaN, so two passes with unknown brightness can be
        // equal.
        if (Float.compare(that.brightness, brightness) != 0) return false;
        if (visible != that.visible) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        long temp;
        temp = Double.doubleToLongBits(azimuth);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(elevation);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // +0.0f and -0.0f both hash to 0. equals tells them apart, which the hashCode contract
        // allows.
        result = 31 * result + (brightness != +0.0f ? Float.floatToIntBits(brightness) : 0);
        result = 31 * result + (visible ? 1 : 0);
        return result;
    }

}
