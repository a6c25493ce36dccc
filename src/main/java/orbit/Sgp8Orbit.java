/*
 * Propagates a satellite from two-line elements: propagate advances mean anomaly, perigee and node
 * from minutes since the element epoch, applies a drag model chosen by orbitType, solves Kepler's
 * equation, adds short-period perturbations and returns a geocentric position in km and an
 * optional velocity in km/s. getPosition, scanAltitudeRange and getHorizonAngle all build on
 * propagate, and getHorizonAngle also uses the Sun direction. startTime and the altitude fields
 * stay zero until scanAltitudeRange fills them.
 */
package orbit;

/**
 * Calculate satellite position from two-line elements (SGP8 model).
 *
 */
public final class Sgp8Orbit {

    public final TwoLineElements elements;

    /**
     * Set by scanAltitudeRange to its epoch; the altitudes are km above a 6378.14 km radius.
     */
    public long startTime = 0L;
    public double minAltitudeKm = 0.0;
    public double maxAltitudeKm = 0.0;

    @Override
	public String toString() {
        return new StringBuilder("SGP8Orbit(").append(elements).append(")").toString();
    }

    /**
     * Create orbit from satellite TLE.
     * @param tle the two-line element data
     */
    public Sgp8Orbit(String tle) {
        this.elements = new TwoLineElements(tle);
    }

    /** Find the min and max altitude of this orbit over a little more
     * than one orbital period.
     *
     * @param epoch start time in milliseconds
     */
    public final void scanAltitudeRange(long epoch) {
        // Samples 1.05 periods in steps of a ten-thousandth of a period; 16 revolutions per day
        // gives a 5,400,000 ms period and 540 ms steps.
        double now = epoch;
        double periodMillis = getPeriodDays() * 86400000d;
        long end = (long) (1.05 * periodMillis + now);
        long step = (long) (periodMillis * 0.0001);
        long t = startTime = epoch;
        double minAltitude = Double.MAX_VALUE, maxAltitude = Double.MIN_VALUE;
        while (t < end) {
            // t advances before sampling, so the first sample is one step after epoch and the last
            // can lie up to one step past end.
            t += step;
            double altitude = propagate(t, false)[0].magnitude() - 6378.14;
            minAltitude = Math.min(altitude, minAltitude);
            maxAltitude = Math.max(altitude, maxAltitude);
        }
        minAltitudeKm = minAltitude;
        maxAltitudeKm = maxAltitude;
    }

    /**
     * Get orbit period in days.
     * @return the period in days
     */
    public double getPeriodDays() {
        return 1.0 / elements.meanMotion;
    }

    /** Get orbital period in seconds. */
    public double getPeriodSeconds() {
        return getPeriodDays() * 86400.0;
    }

    /** Calculate and return the geocentric equatorial position for a given time. */
    public Vector3 getPosition(long time) {
        return propagate(time, false)[0];
    }

    /** Calculate the geocentric equatorial position (km) and, if requested,
     * the velocity (km/s) for a given time. */
    public final Vector3[] propagate(long time, boolean calculateVelocity) {

        double t = (time - elements.epochMillis) / 60000.0; // minutes since epoch

        // IEEEremainder gives [-pi, pi]; adding 2*pi to negatives yields [0, 2*pi).
        double meanAnomaly = StrictMath.IEEEremainder(elements.secularTermW * t + elements.meanAnomaly, 2 * Math.PI);
        if (meanAnomaly < 0.0) {
            meanAnomaly += 2 * Math.PI;
        }
        double perigee = elements.secularTermX * t + elements.argOfPerigee;
        double node = elements.secularTermY * t + elements.raan;

        // secular effects of drag
        double meanMotion;
        double drift;
        double ecc;
        // Any orbitType other than 1 uses a power law in delta = 1 - coefC*t; type 1 changes mean
        // motion and eccentricity linearly, with drift quadratic in t.
        if (elements.orbitType != 1) {
            double delta = 1.0 - elements.coefC * t;
            double tpr;
            // pow is taken on |delta| with the sign restored, because a negative base with a
            // fractional exponent gives NaN.
            if (delta >= 0.0) {
                tpr = StrictMath.pow(delta, elements.coefB);
            } else {
                tpr = -StrictMath.pow(-delta, elements.coefB);
            }
            meanMotion = (1.0 - tpr) * elements.coefD + elements.originalMeanMotion;
            if (delta >= 0.0) {
                ecc = (1.0 - StrictMath.pow(delta, elements.coefE)) * elements.coefF + elements.eccentricity;
            } else {
                // Same sign handling: 1 - (-pow(-delta, coefE)) becomes pow + 1.
                ecc = elements.eccentricity + (StrictMath.pow(-delta, elements.coefE) + 1.0) * elements.coefF;
            }
            drift = ((tpr * delta - 1.0) * elements.coefG + t) * elements.coefD;
        } else {
            double change = elements.secularTermZ * t;
            meanMotion = elements.originalMeanMotion + change;
            ecc = elements.coefA * t + elements.eccentricity;
            drift = change * 0.5 * t;
        }
        // Drift times 7/3 over the original mean motion; it drives the extra shifts of anomaly,
        // perigee and node.
        double z7 = 2.333333333333333 * drift / elements.originalMeanMotion;
        double anomaly = StrictMath.IEEEremainder(elements.secularTermT * z7 + (meanAnomaly + drift), 2 * Math.PI);
        if (anomaly < 0.0) {
            anomaly += 2 * Math.PI;
        }
        double argPerigee = elements.secularTermU * z7 + perigee;
        double ascNode = z7 * elements.secularTermV + node;

        // solve Kepler's equation
        double eccAnomaly = (StrictMath.cos(anomaly) * ecc + 1.0) * (StrictMath.sin(anomaly) * ecc) + anomaly;
        int i = 1;
        double cosE = 0.0;
        double invDenominator = 0.0;
        double sinE = 0.0;
        // From the start value M + e sin M (1 + e cos M), Newton steps run at most 10 times and
        // stop once a step is at most 1e-6 rad; sinE, cosE and invDenominator from the last pass
        // feed the true anomaly below.
        while (i <= 10) {
            sinE = StrictMath.sin(eccAnomaly);
            cosE = StrictMath.cos(eccAnomaly);
            invDenominator = 1.0 / (1.0 - ecc * cosE);
            double next = (ecc * sinE + anomaly - eccAnomaly) * invDenominator + eccAnomaly;
            if (StrictMath.abs(next - eccAnomaly) <= 1e-06) {
                break;
            }
            i++;
            eccAnomaly = next;
        }

        // short-period perturbations
        double semiMajor = StrictMath.pow(0.0743669161 / meanMotion, 0.6666666666666666);
        double beta2 = 1.0 - ecc * ecc;
        double sinPerigee = StrictMath.sin(argPerigee);
        double cosPerigee = StrictMath.cos(argPerigee);
        double eccCosPerigee = ecc * cosPerigee;
        double eccSinPerigee = ecc * sinPerigee;
        double semiLatus = semiMajor * beta2;
        double invSemiLatus = 1.0 / semiLatus;
        // Scale factors falling as 1/p and 1/p^2, used by the short-period corrections.
        double j2Factor = 0.000270654 * invSemiLatus;
        double j2FactorSq = j2Factor * invSemiLatus;
        double beta = StrictMath.sqrt(beta2);
        double oddFactorNode = elements.sParam * 0.25 * elements.sinInclination;
        double oddFactor = elements.sParam * 0.25 * invSemiLatus;
        // sin v = beta sin E/(1 - e cos E) and cos v = (cos E - e)/(1 - e cos E), then atan2
        // normalized to [0, 2*pi).
        double sinTrue = sinE * beta * invDenominator;
        double cosTrue = (cosE - ecc) * invDenominator;
        double trueAnomaly = StrictMath.atan2(sinTrue, cosTrue);
        if (trueAnomaly < 0.0) {
            trueAnomaly += 2 * Math.PI;
        }
        // Argument of latitude (perigee plus true anomaly) by angle addition, then double-angle
        // forms.
        double sinArg = cosTrue * sinPerigee + sinTrue * cosPerigee;
        double cosArg = cosPerigee * cosTrue - sinPerigee * sinTrue;
        double twoCosArg = cosArg * 2.0;
        double sin2Arg = twoCosArg * sinArg;
        double cos2Arg = twoCosArg * cosArg - 1.0;
        double eccCosTrue = cosTrue * ecc;
        double centerTerm = ecc * sinTrue + (trueAnomaly - anomaly);
        // Radius in Earth radii from r = p/(1 + e cos v).
        double radius = semiLatus / (eccCosTrue + 1.0);
        double aOverR = semiMajor / radius;
        double g13 = meanMotion * aOverR;
        double g14 = -g13 * aOverR;
        double radiusCorrection = (elements.oneMinusCosSq * cos2Arg - elements.threeCosSqMinusOne * 3.0) * j2Factor
                - oddFactorNode * sinArg;
        double inclinationCorrection = j2FactorSq * 3.0 * elements.sinInclination * cos2Arg - eccSinPerigee * oddFactor;
        double twoPlusEccCos = eccCosTrue + 2.0;
        double nodeTerm = (((1.0 - elements.cosSqInclination * 7.0) * 0.5 * sin2Arg
                - elements.secularFactorQ * 3.0 * centerTerm) * j2FactorSq
                - oddFactor * elements.sinInclination * cosArg * twoPlusEccCos) * elements.sinHalfInclination
                - oddFactor * 0.5 * elements.cosSqInclination * eccCosPerigee / elements.cosHalfInclination;
        double lambda = (elements.cosInclination * eccCosPerigee / (elements.cosInclination + 1.0)
                - twoPlusEccCos * cosArg) * (oddFactor * elements.sinInclination)
                + (((6.0 * elements.cosInclination + 1.0 - elements.cosSqInclination * 7.0) * 0.5 * sin2Arg
                - (elements.cosInclination * 2.0 + elements.secularFactorQ) * 3.0 * centerTerm) * j2FactorSq
                + (trueAnomaly + argPerigee + ascNode));
        double halfIncTerm = elements.cosHalfInclination * 0.5 * (inclinationCorrection * elements.cosInclination);
        double y4 = halfIncTerm * sinArg + (cosArg * nodeTerm + elements.sinHalfInclination * sinArg);
        double y5 = halfIncTerm * cosArg + (elements.sinHalfInclination * cosArg - sinArg * nodeTerm);
        double sinLambda = StrictMath.sin(lambda);
        double cosLambda = StrictMath.cos(lambda);
        double rotation = (y5 * sinLambda - y4 * cosLambda) * 2.0;
        double ux = y4 * rotation + cosLambda;
        double yTerm = (y4 * sinLambda + y5 * cosLambda) * 2.0;
        double uy = -y4 * yTerm + sinLambda;
        double zFactor = StrictMath.sqrt(1.0 - y4 * y4 - y5 * y5) * 2.0;
        double uz = y4 * zFactor;

        // Element 1 stays null unless calculateVelocity is true.
        Vector3[] stateVectors = new Vector3[2];
        // A corrected radius of 1.1 gives 7015.9485 km.
        double radiusKm = (radius + radiusCorrection) * 6378.135;
        stateVectors[0] = new Vector3(ux * radiusKm, uy * radiusKm, uz * radiusKm);
        if (calculateVelocity) {
            double velocityScale = meanMotion * semiMajor;
            double radialRate = (oddFactorNode * cosArg + j2Factor * 2.0 * elements.oneMinusCosSq * sin2Arg) * g14
                    + velocityScale * ecc * sinTrue / beta;
            double transverseRate = semiMajor * g13 * elements.sinInclination * inclinationCorrection
                    + (g14 * radiusCorrection + velocityScale * semiMajor * beta / radius);
            // Earth radii per minute to km/s
            stateVectors[1] = new Vector3(((rotation * y5 - sinLambda) * transverseRate + ux * radialRate) * 106.30225,
                    ((-y5 * yTerm + cosLambda) * transverseRate + uy * radialRate) * 106.30225,
                    (transverseRate * (y5 * zFactor) + radialRate * uz) * 106.30225);
        }

        return stateVectors;
    }

    /**
     * Check whether the object is identical to the target object.
     * @param o the target object
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Sgp8Orbit) {
            Sgp8Orbit other = (Sgp8Orbit) o;
            // Matches hashCode, which also derives from elements.
            return elements.equals(other.elements);
        }
        return false;
    }

    /**
     * Angle by which the satellite is clear of the Earth's shadow; positive when it is sunlit.
     * @param time the astronomical time
     */
    public double getHorizonAngle(long time) {
        Vector3 sunPos = Sun.getSunPosition(time);
        Vector3 pos = propagate(time, false)[0];
        double angleToCenterOfEarth = sunPos.angleTo(pos);
        // asin(6378.14/r) is Earth's angular radius seen from the satellite, and the result is
        // positive while the Sun lies farther than that from Earth's centre; at r = 7000 km that
        // radius is about 1.1457 rad, so the result turns negative once angleToCenterOfEarth
        // exceeds about 1.9959 rad.
        return Math.PI - Math.asin(6378.14 / pos.magnitude()) - angleToCenterOfEarth;
    }

    /**
     * Generate hash code from two-line elements.
     */
    @Override
    public int hashCode() {
        return elements.hashCode() - 389486766;
    }

}
