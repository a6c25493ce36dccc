/*
 * Computes Keplerian heliocentric positions for nine bodies from element tables that change
 * linearly with Julian centuries since J2000, then derives geocentric equatorial positions and
 * apparent magnitudes. getOrbitElements evaluates one table row and builds a conic orbit, and
 * getHelioPosition turns that orbit into an ecliptic vector. positionAt subtracts Earth's vector
 * and rotates by the obliquity held in Sun. getMagnitude combines Sun and Earth distances, phase
 * angle and a per-body offset. An instance is identified only by its zero-based index, which
 * selects rows in BASE_ELEMENTS, RATES and MAGNITUDE_OFFSETS.
 */
package orbit;

/**
 * Orbital elements for the planets.
 *
 */
public class Planet implements PositionProvider {

    /** Solar system bodies for which orbital elements are available. */
    public static final Planet[] PLANETS = {
            new Planet(1),
            new Planet(2),
            new Planet(3),
            new Planet(4),
            new Planet(5),
            new Planet(6),
            new Planet(7),
            new Planet(8),
            new Planet(9)
    };

    /**
     * One entry per PLANETS element, in the same order, so it is read with the zero-based index.
     */
    public static final String[] SYMBOLS = { "\u263F", "\u2640", "\u2641",
            "\u2642", "\u2643", "\u2644", "\u2645", "\u2646", "\u2647" };

    public final int index;

    /**
     * Takes the one-based planet number and stores it minus one, so new Planet(3) gets index 2,
     * the Earth-Moon row of the tables.
     */
    public Planet(int index) {
        this.index = index - 1;
    }

    /**
     * Numbers outside 1 to 9 throw ArrayIndexOutOfBoundsException.
     */
    public static Planet ofNumber(int number) {
        return PLANETS[number-1];
    }

    /**
     * Compute geocentric position of planet.
     * @param time the astronomical time
     * @return the position vector
     */
    @Override
    public Vector3 positionAt(long time) {
        // For the Earth instance itself the difference below is the zero vector.
        Planet earth = new Planet(3);
        Vector3 position = getHelioPosition(time).subtract(earth.getHelioPosition(time));
        // rotate to the equator frame
        // Rotation about the x axis by the obliquity turns ecliptic into equatorial coordinates; x
        // is unchanged.
        position = new Vector3(position.x,
                Sun.cosObliquity * position.y - Sun.sinObliquity * position.z,
                Sun.cosObliquity * position.z + Sun.sinObliquity * position.y);
        return position;
    }

    /**
     * Provides apparent magnitude for visible body.
     * @param time the astronomical time
     * @return the magnitude
     */
    public float getMagnitude(long time) {
        // Both vectors start at the planet, one towards the Sun and one towards Earth, so the
        // angle between them is the phase angle seen at the planet.
        Vector3 sunDirection = getHelioPosition(time).scale(-1.0);
        Vector3 earthDirection = new Planet(3).getHelioPosition(time).subtract(getHelioPosition(time));
        // squared distances in AU^2
        double sunR2 = sunDirection.magnitudeSquared() / 2.237952290600609E16;
        double earthR2 = earthDirection.magnitudeSquared() / 2.237952290600609E16;
        // phase angle in degrees
        double phaseAngle = sunDirection.angleTo(earthDirection) / 0.017453292519943295;
        // Product of squared distances, so 2.5*log10 of it equals 5*log10(r*delta); r = delta = 1
        // AU gives zero.
        double distanceProduct = sunR2 * earthR2;
        double phaseFunction = 0.0;
        // Indexes 2, 7 and 8 have no case and keep a phase term of zero.
        switch (index) {
            case 0: {
                // A 50 degree phase angle gives x = 0.5 and 1.9 - 0.6825 + 0.25 = 1.4675
                // magnitudes.
                double x = phaseAngle / 100.0;
                phaseFunction = 2.0 * x * x * x + (3.8 * x - 2.73 * x * x);
                break;
            }
            case 1: {
                double x = phaseAngle / 100.0;
                phaseFunction = 2.39 * x * x + 0.09 * x - 0.65 * x * x * x;
                break;
            }
            case 3:
                phaseFunction = phaseAngle * 0.016;
                break;
            case 4:
                phaseFunction = phaseAngle * 0.005;
                break;
            case 5: {
                // phase term plus the tilt of the rings towards the observer
                double phaseTerm = phaseAngle * 0.044;
                // Unit vector from the planet towards Earth in the equatorial frame, the same
                // frame as the pole vector built below.
                Vector3 viewDirection = positionAt(time).scale(-1.0).normalized();
                double t = TimeUtil.julianCenturiesSinceJ2000(time);
                // pole right ascension and declination in degrees
                double poleRa = 0.0;
                double poleDec;
                switch (index) {
                    case 0:
                        poleRa = 281.01 - 0.033 * t;
                        poleDec = 61.45 - t * 0.005;
                        break;
                    case 1:
                        poleRa = 272.72;
                        poleDec = 67.15;
                        break;
                    case 3:
                        poleRa = 317.681 - 0.108 * t;
                        poleDec = 52.886 - t * 0.061;
                        break;
                    case 4:
                        poleRa = 268.05 - 0.009 * t;
                        poleDec = 64.49 - t * 0.003;
                        break;
                    case 5:
                        poleRa = 40.58 - 0.036 * t;
                        poleDec = 83.54 - t * 0.004;
                        break;
                    case 6:
                        poleRa = 257.43;
                        poleDec = -15.1;
                        break;
                    case 7: {
                        double angle = (t * 52.316 + 357.85) * 0.017453292519943295;
                        poleRa = Math.sin(angle) * 0.07 + 299.36;
                        poleDec = 43.46 - Math.cos(angle) * 0.51;
                        break;
                    }
                    case 8:
                        poleRa = 313.02;
                        poleDec = 9.09;
                        break;
                    default:
                        poleDec = 90.0;
                        break;
                }
                // Converts pole right ascension and declination from degrees into an equatorial
                // unit vector.
                double ra = poleRa * 0.017453292519943295;
                double dec = poleDec * 0.017453292519943295;
                double cosDec = Math.cos(dec);
                double poleX = Math.cos(ra) * cosDec;
                double poleY = Math.sin(ra) * cosDec;
                double poleZ = Math.sin(dec);
                // The dot product is the cosine of the angle between pole and line of sight; pi/2
                // minus its arccosine is the observer's elevation above the ring plane, made
                // absolute so either side counts.
                double sinTilt = Math.sin(Math.abs(Math.PI / 2 - Math.acos(
                        poleZ * viewDirection.z + (poleY * viewDirection.y + poleX * viewDirection.x))));
                // sinTilt = 0.5 adds 0.3125 - 1.3 = -0.9875, so open rings make the body brighter.
                phaseFunction = 1.25 * sinTilt * sinTilt + (phaseTerm - 2.6 * sinTilt);
                break;
            }
            case 6:
                phaseFunction = phaseAngle * 0.0028;
                break;
        }
        double magnitude = Math.log10(distanceProduct) * 2.5 + MAGNITUDE_OFFSETS[index] + phaseFunction;
        return (float) magnitude;
    }

    /** Orbital elements: a (AU), e, i (deg), longitude of node (deg),
     * longitude of perihelion (deg), mean longitude (deg). */
    public static final double[][] BASE_ELEMENTS = {
            {  0.38709893,    0.20563069,    7.00487,    48.33167,    77.45645,   252.25084 }, // Mercury
            {  0.72333199,    0.00677323,    3.39471,    76.68069,   131.53298,   181.97973 }, // Venus
            {  1.00000011,    0.01671022,      0.00005,  -11.26064,   102.94719,   100.46435 }, // Earth-Moon
            {  1.52366231,    0.09341233,    1.85061,    49.57854,   336.04084,   355.45332 }, // Mars
            {  5.20336301,    0.04839266,    1.30530,   100.55615,    14.75385,    34.40438 }, // Jupiter
            {  9.53707032,    0.05415060,    2.48446,   113.71504,    92.43194,    49.94432 }, // Saturn
            { 19.19126393,    0.04716771,    0.76986,    74.22988,   170.96424,   313.23218 }, // Uranus
            { 30.06896348,    0.00858587,    1.76917,   131.72169,    44.97135,   304.88003 }, // Neptune
            { 39.48168677,    0.24880766,   17.14175,   110.30347,   224.06676,   238.92881 }, // Pluto
            };

    /** Corresponding rates per century for the elements: a (AU), e,
     * angles in arcseconds, mean longitude in revolutions. */
    public static final double[][] RATES = {
            { 0.00000066,  0.00002527,     -23.51,  -446.30,   573.57,   415.20187368 }, // Mercury
            { 0.00000092, -0.00004938,      -2.86,  -996.89,  -108.80,   162.5494877 }, // Venus
            {-0.00000005, -0.00003804,     -46.94,-18228.25,  1198.28,    99.998256658}, // Earth-Moon
            {-0.00007221,  0.00011902,     -25.47, -1020.19,  1560.78,    53.167518348}, // Mars
            { 0.00060737, -0.00012880,      -4.15,  1217.17,   839.93,     8.429844405}, // Jupiter
            {-0.00301530, -0.00036762,       6.11, -1591.05, -1948.89,     3.395874189}, // Saturn
            { 0.00152025, -0.00019150,      -2.09,  1681.40,  1312.56,     1.190237492}, // Uranus
            {-0.00125196,  0.00002514,      -3.64,  -151.25,  -844.43,     0.606828094}, // Neptune
            {-0.00076912,  0.00006465,      11.07,   -37.33,  -132.25,     0.403354861}};// Pluto

    /**
     * Per-index magnitude at unit distances, added in getMagnitude.
     */
    public static final float[] MAGNITUDE_OFFSETS = {
            -0.36f, -4.29f, -3.86f, -1.52f, -9.25f, -8.88f, -7.19f, -6.87f, -1.01f
    };

    /**
     * Return the heliocentric rectangular position of a planet.
     *
     * @return Rectangular ecliptic position
     */
    public Vector3 getHelioPosition(long time) {
        ConicOrbit orbit = getOrbitElements(time);
        // Element 0 of the state vectors is the position; it is mapped through orbitFrame.
        Vector3 position = orbit.stateVectorsAt(time)[0];
        Matrix3 planeTransform = orbit.orbitFrame;
        return planeTransform.transform(position);
    }

    /**
     * Calculates osculating orbital elements of the given planet at the specified time.
     */
    public ConicOrbit getOrbitElements(long time) {

        // time since J2000
        double t = TimeUtil.julianCenturiesSinceJ2000(time);

        // calculate orbital elements, semi-major axis in km and angles in radians
        double a = (RATES[index][0] * t + BASE_ELEMENTS[index][0]) * 1.4959787066E08;
        double e = RATES[index][1] * t + BASE_ELEMENTS[index][1];
        // Angle rates are arcseconds per century, so they are divided by 3600 before adding the
        // degree base values and converting to radians.
        double i = (RATES[index][2] * t / 3600.0 + BASE_ELEMENTS[index][2]) * 0.017453292519943295;
        double o = (RATES[index][3] * t / 3600.0 + BASE_ELEMENTS[index][3]) * 0.017453292519943295;
        // Subtracting the node turns longitude of perihelion into argument of perihelion; Earth at
        // t = 0 gives 102.94719 + 11.26064 = 114.20783 degrees.
        double w = (RATES[index][4] * t / 3600.0 + BASE_ELEMENTS[index][4]) * 0.017453292519943295 - o;
        // Mean longitude (rate in revolutions per century, hence *360) minus longitude of
        // perihelion is the mean anomaly, reduced to [-pi, pi]; Earth at t = 0 gives -2.48284
        // degrees, about -0.04333 rad.
        double m = Math.IEEEremainder(
                (RATES[index][5] * t * 360.0 + BASE_ELEMENTS[index][5]) * 0.017453292519943295 - w - o, 2 * Math.PI);
        // p is the perihelion distance in km; the following pt steps back m/n seconds, times 1000
        // for milliseconds, from time to the perihelion passage.
        double p = (1 - e) * a;

        // 1.32712438E11 is the heliocentric gravitational constant in km^3/s^2
        long pt = time - (long) (m * 1000.0 / Math.sqrt(1.32712438E11 / (Math.abs(a) * (a * a))));

        // q recovers the semi-major axis from p, and n is the mean motion in rad/s from mu/q^3.
        double q = p / (1 - e);
        double n = Math.sqrt(1.32712438E11 / (Math.abs(q) * (q * q)));

        // The three rotations are composed as rb*ra*rc and passed as the last constructor
        // argument.
        Matrix3 ra = new Matrix3(0, i);
        Matrix3 rb = new Matrix3(2, o);
        Matrix3 rc = new Matrix3(2, w);
        Matrix3 rorb = rb.multiply(ra).multiply(rc);
        // The orbit type follows e: ConicOrbitFixed below 1, ConicOrbitDerived at 1 or more.
        if (e < 1) {
            return new ConicOrbitFixed(pt, e, i, w, o,
                    p, q, 1.32712438E11, n, rorb);
        } else {
            return new ConicOrbitDerived(pt, e, i, w, o,
                    p, q, 1.32712438E11, n, rorb);
        }
    }

    /**
     * Equality and hashCode use index alone, so separate instances for one number are
     * interchangeable.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Planet planet = (Planet) o;

        return index == planet.index;

    }

    @Override
    public int hashCode() {
        return index;
    }

}
