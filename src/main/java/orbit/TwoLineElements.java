/*
 * Turns one two-line element set into numbers for orbit work, with all the work done once in the
 * constructor and kept in public final fields. The constructor reads the epoch, angles,
 * eccentricity, mean motion and drag value from fixed columns, corrects the mean motion and
 * semi-major axis, builds the secular rates, and then builds the drag terms. Finally it branches
 * on the relative drag rate to set orbitType and coefA..coefG. A badly formed field makes a parse
 * call throw, so no instance is built. Equality and hashing look only at the two text lines.
 */
package orbit;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Parses a two-line element set and precomputes the terms used to propagate it.
 */
public class TwoLineElements {

    /** Original TLE, line 1. */
    public final String line1;

    /** Original TLE, line 2. */
    public final String line2;

    /** The full launch year, taken from the international designator. */
    public final int launchYear;

    /** The time of the epoch. Milliseconds, with UTC as time zone. */
    public final long epochMillis;

    /*
     * Orbit Section
     */
    /** Right ascension of the ascending node, in radians. */
    public final double raan;

    /** Argument of perigee, in radians. */
    public final double argOfPerigee;

    /** Inclination, in radians. */
    public final double inclination;

    /** Eccentricity. */
    public final double eccentricity;

    /** Mean anomaly at epoch, in radians. */
    public final double meanAnomaly;

    /** Mean motion as given in the element set, in revolutions per day. */
    public final double meanMotion;

    /** Corrected mean motion, in radians per minute. */
    public final double originalMeanMotion;
    /**
     * Inclination terms are computed once in the constructor from the radian inclination, so their
     * signs follow the inclination: cosInclination is negative above 90 degrees, while the squared
     * forms are not.
     */
    public final double cosInclination;
    public final double cosSqInclination;
    public final double sinInclination;
    public final double sinHalfInclination;
    public final double cosHalfInclination;
    public final double threeCosSqMinusOne;
    public final double oneMinusCosSq;
    /**
     * Always set to the same constant that is reused for j3InclinationTerm in the drag terms.
     */
    public final double sParam;

    /**
     * T, U and V are first-order rates built from j2Factor. W, X and Y add second-order terms on
     * top of them: W adds T plus the corrected mean motion, X adds U and Y adds V. Z is the drag
     * rate.
     */
    public final double secularFactorQ;
    public final double secularTermT;
    public final double secularTermU;
    public final double secularTermV;
    public final double secularTermW;
    public final double secularTermX;
    public final double secularTermY;
    public final double secularTermZ;

    /** 0 when the relative secular rate is significant and coefB..coefG are computed, 1 otherwise. */
    public final int orbitType;

    /**
     * With orbitType 0 all seven come from the first and second drag rates. With orbitType 1 only
     * coefA is nonzero, and coefB through coefG are 0.0.
     */
    public final double coefA;
    public final double coefB;
    public final double coefC;
    public final double coefD;
    public final double coefE;
    public final double coefF;
    public final double coefG;

    /**
     * Parses {@code tle}, the two 69-character lines of an element set concatenated without a
     * separator.
     */
    public TwoLineElements(String tle) {
        // The input must hold at least 69 characters or substring throws. Everything after
        // character 69 becomes line2, and its length is not checked.
        line1 = tle.substring(0, 69);
        line2 = tle.substring(69);

        /*
         * Identification Section
         */

        int launchDigits = Integer.parseInt(line1.substring(9, 11));
        // Two-digit years below 57 are read as 20xx and the rest as 19xx: "05" gives 2005 and "98"
        // gives 1998.
        launchYear = launchDigits + (launchDigits < 57 ? 2000 : 1900);
        int epochDigits = Integer.parseInt(line1.substring(18, 20));
        int epochYear = epochDigits + (epochDigits < 57 ? 2000 : 1900);

        // The epoch day holds a fraction of a day and counts January 1 as day 1.
        double epochDay = Double.parseDouble(line1.substring(20, 32).trim());
        // Start of the epoch year:
        Calendar epochCal = new GregorianCalendar(epochYear, Calendar.JANUARY, 1);
        // The zone is set before getTimeInMillis, so the January 1 fields are read as GMT
        // midnight. Day 1.5 then adds (1.5 - 1.0) * 8.64E07 = 43,200,000 ms, which is noon.
        epochCal.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Day of year to millis:
        epochMillis = epochCal.getTimeInMillis() + (long) ((epochDay - 1.0) * 8.64E07);

        /*
         * Orbit Section
         */
        raan         = Double.parseDouble(line2.substring(17, 25).trim()) * 0.017453292519943295;
        // Each angle field is in degrees and is scaled by pi/180 into radians.
        argOfPerigee = Double.parseDouble(line2.substring(34, 42).trim()) * 0.017453292519943295;
        inclination  = Double.parseDouble(line2.substring(8, 16).trim()) * 0.017453292519943295;
        eccentricity = Double.parseDouble(line2.substring(26, 33).trim()) * 1e-7;  // implied leading decimal point
        meanAnomaly  = Double.parseDouble(line2.substring(43, 51).trim()) * 0.017453292519943295;
        // Unlike the angles, mean motion stays in revolutions per day. It is converted only in a
        // local variable below.
        meanMotion   = Double.parseDouble(line2.substring(52, 63).trim());

        // Drag term: mantissa with an implied decimal point and a power-of-ten exponent.
        String bDragPower = line1.substring(59, 61).trim();
        // A leading plus sign on the exponent is removed before Integer.parseInt reads it.
        if (bDragPower.startsWith("+")) {
            bDragPower = bDragPower.substring(1);
        }
        double bDragMantissa = Double.parseDouble(line1.substring(53, 59).trim());
        // The mantissa has an implied leading decimal point, hence the 1e-05. For example,
        // mantissa "-11606" with exponent "-4" gives 1e-4 * -11606 * 1e-5 = -1.1606e-5.
        double meanBDragInverseRadii = StrictMath.pow(10.0, Integer.parseInt(bDragPower)) * bDragMantissa * 1e-05;

        // Revolutions per day become radians per minute. For example, 15 rev/day gives 15 * 2pi /
        // 1440, about 0.06545.
        double meanMotionRadiansPerMinute = meanMotion * 6.283185307179586 / 1440.0;
        // The semi-major axis is the 2/3 power of a constant over the mean motion, so a faster
        // mean motion gives a smaller axis.
        double initialSemiMajorAxis = StrictMath.pow(0.0743669161 / meanMotionRadiansPerMinute, 0.6666666666666666);

        cosInclination = StrictMath.cos(inclination);
        cosSqInclination = cosInclination * cosInclination;
        threeCosSqMinusOne = cosSqInclination * 3.0 - 1.0;
        double eccentricitySq = eccentricity * eccentricity;
        double oneMinusEccentricitySq = 1.0 - eccentricitySq;
        // An eccentricity at or above 1 makes this a square root of zero or of a negative number.
        // That gives 0 or NaN, and the result spreads into every field below.
        double rootOneMinusESquared = StrictMath.sqrt(oneMinusEccentricitySq);

        // Recover the corrected mean motion and semi-major axis:
        double j2Term = 0.0008119620000000001 * threeCosSqMinusOne;
        // The first correction is built from the uncorrected axis. The polynomial below is Horner
        // form of a1 * (1 - d/3 - d^2 - (134/81) d^3), where 1.654320987654321 is 134/81.
        double firstCorrection = j2Term
                / (initialSemiMajorAxis * initialSemiMajorAxis * rootOneMinusESquared * oneMinusEccentricitySq);
        double correctedSemiMajorAxis = (1.0 - ((1.654320987654321 * firstCorrection + 1.0) * firstCorrection
                + 0.3333333333333333) * firstCorrection) * initialSemiMajorAxis;
        // The second correction is taken again with the corrected axis. Every later term uses
        // semiMajorAxis and originalMeanMotion, so these two steps must come first.
        double secondCorrection = j2Term
                / (correctedSemiMajorAxis * correctedSemiMajorAxis * rootOneMinusESquared * oneMinusEccentricitySq);
        double semiMajorAxis = correctedSemiMajorAxis / (1.0 - secondCorrection);
        // The mean motion is divided by (1 + d) while the axis is divided by (1 - d), so a
        // positive correction slows the motion and enlarges the axis.
        originalMeanMotion = meanMotionRadiansPerMinute / (secondCorrection + 1.0);
        double semilatusRectum = semiMajorAxis * oneMinusEccentricitySq;
        double oneOverSemilatusRectumSq = 1.0 / (semilatusRectum * semilatusRectum);
        sinInclination = StrictMath.sin(inclination);
        double sinArgOfPerigee = StrictMath.sin(argOfPerigee);
        double cosArgOfPerigee = StrictMath.cos(argOfPerigee);
        double halfInclination = inclination * 0.5;
        // Later, dragScale multiplies this by 0.5 * 0.15696615, which cancels back to
        // meanBDragInverseRadii.
        double dragTerm = meanBDragInverseRadii * 2.0 / 0.15696615;
        sinHalfInclination = StrictMath.sin(halfInclination);
        cosHalfInclination = StrictMath.cos(halfInclination);
        double cosInclinationToFour = cosSqInclination * cosSqInclination;
        secularFactorQ = 1.0 - cosSqInclination * 5.0;
        oneMinusCosSq = 1.0 - cosSqInclination;
        sParam = 0.004690139440023056;

        // Secular rates:
        double j2Factor = 0.0016239240000000001 * oneOverSemilatusRectumSq * originalMeanMotion;
        double j2SqFactor = j2Factor * 0.000541308 * oneOverSemilatusRectumSq;
        double j4Factor = 7.762359375000001e-07 * oneOverSemilatusRectumSq * oneOverSemilatusRectumSq * originalMeanMotion;
        secularTermT = j2Factor * 0.5 * rootOneMinusESquared * threeCosSqMinusOne;
        secularTermU = secularFactorQ * (-0.5 * j2Factor);
        secularTermV = -j2Factor * cosInclination;
        double j2SqSixteenth = 0.0625 * j2SqFactor;
        secularTermW = (137.0 * cosInclinationToFour + (13.0 - 78.0 * cosSqInclination))
                * (rootOneMinusESquared * j2SqSixteenth) + (secularTermT + originalMeanMotion);
        secularTermX = (cosInclinationToFour * 49.0 + (3.0 - 36.0 * cosSqInclination)) * j4Factor
                + ((395.0 * cosInclinationToFour + (7.0 - 114.0 * cosSqInclination)) * j2SqSixteenth + secularTermU);
        secularTermY = ((3.0 - cosSqInclination * 7.0) * (j4Factor * 2.0)
                + (4.0 - 19.0 * cosSqInclination) * (j2SqFactor * 0.5)) * cosInclination + secularTermV;

        // Drag terms:
        double inverseRadiusDiff = 1.0 / (semilatusRectum - 1.01222928);
        double eta = 1.01222928 * eccentricity * inverseRadiusDiff;
        double etaSq = eta * eta;
        // The absolute value keeps this factor positive even when etaSq exceeds 1. That matters
        // because it is later raised to the power 3.5.
        double inverseOneMinusEtaSq = StrictMath.abs(1.0 / (1.0 - etaSq));
        double onePlusEccentricitySq = eccentricitySq + 1.0;
        double eccentricityEta = eccentricity * eta;
        double cosTwoArgOfPerigee = 2.0 * cosArgOfPerigee * cosArgOfPerigee - 1.0;
        double scaledInverse = inverseRadiusDiff * inverseOneMinusEtaSq;
        double scaledInverseOverP = scaledInverse / semilatusRectum;
        double j2EtaPoly = (4.5 * etaSq + 36.0) * etaSq + 12.0;
        double sinSqEtaPoly = (etaSq * 2.5 + 15.0) * etaSq;
        double j3EtaPoly = (etaSq * 3.75 + 5.0) * eta;
        double j2InclinationTerm = threeCosSqMinusOne * 0.000541308;
        double sinSqInclinationTerm = oneMinusCosSq * -0.000541308;
        double j3InclinationTerm = sinInclination * 0.004690139440023056;
        double dragScale = StrictMath.pow(inverseRadiusDiff, 4.0)
                * (dragTerm * 0.5 * 0.15696615 * 1.88027916e-09 * originalMeanMotion * semiMajorAxis);
        // The 3.5 power and the division by sqrt(1 + e^2) are applied once here. Both dragRate and
        // the coefficient terms reuse the result.
        double dragCoefficient = StrictMath.pow(inverseOneMinusEtaSq, 3.5) * dragScale
                / StrictMath.sqrt(onePlusEccentricitySq);
        double dragRate = StrictMath.pow(onePlusEccentricitySq, 2.0) * (1.5 * originalMeanMotion) * dragCoefficient;
        double sinSqTerm = scaledInverseOverP * sinSqEtaPoly * sinSqInclinationTerm;
        double j3Term = scaledInverse * j3EtaPoly * j3InclinationTerm;
        double fourPlusEtaSq = 4.0 + etaSq;
        double j3TermSinArg = j3Term * sinArgOfPerigee;
        // The drag bracket mixes three parts: an inclination-squared term that varies with
        // cos(2w), a J2 term, and a J3 term that varies with sin(w). Their sum is scaled by
        // dragRate.
        secularTermZ = (sinSqTerm * cosTwoArgOfPerigee + (scaledInverseOverP * j2EtaPoly * j2InclinationTerm
                + (8.5 * eccentricitySq + (eccentricityEta * 5.0 * fourPlusEtaSq
                + ((34.0 * eccentricitySq + 3.0) * etaSq + 2.0)))) + j3TermSinArg) * dragRate;
        // The drag rate is taken as a fraction of the corrected mean motion per minute. It is used
        // both for the branch below and for coefA in either branch.
        double relativeRate = secularTermZ / originalMeanMotion;

        // Multiplying by 1440 turns the per-minute ratio into a per-day ratio. For example, 2e-6
        // gives 0.00288, which chooses type 0, while 1e-6 gives 0.00144, which chooses type 1.
        if (StrictMath.abs(1440.0 * relativeRate) >= 0.00216) {
            orbitType = 0;
            double j2CoefPoly = (etaSq * 22.5 + 30.0) * eta;
            double sinSqCoefPoly = (etaSq * 12.5 + 5.0) * eta;
            double j3CoefPoly = (etaSq + 6.75) * etaSq + 1.0;
            double sinSqCoefTerm = scaledInverseOverP * sinSqCoefPoly * sinSqInclinationTerm;
            double j3CoefTerm = scaledInverse * j3CoefPoly * j3InclinationTerm;
            double fifteenEtaSq = etaSq * 15.0;
            double fifteenEtaSqPlusFive = fifteenEtaSq + 5.0;
            // coefA has the same three-part shape as the secular Z bracket but uses the
            // coefficient polynomials. Its sign is flipped by -dragCoefficient.
            coefA = (j3CoefTerm * sinArgOfPerigee +
                    sinSqCoefTerm * cosTwoArgOfPerigee + (scaledInverseOverP * j2CoefPoly * j2InclinationTerm
                            + (eccentricity * fifteenEtaSqPlusFive
                            + ((etaSq * 7.0 + 15.5) * eccentricitySq + fourPlusEtaSq) * eta))) *
                    -dragCoefficient;
            double thirdRelativeRate = 0.3333333333333333 * relativeRate;
            double eccentricityCoefA = eccentricity * coefA;
            double eccentricityCoefARatio = eccentricityCoefA / onePlusEccentricitySq;
            // The first rates are chained in order, with each using the one before it: axisRate
            // feeds etaRate, etaRate feeds psiRate, and all three feed rateCombination.
            double axisRate = (thirdRelativeRate * oneMinusEccentricitySq + eccentricityCoefA) *
                    (2.0 * semiMajorAxis * inverseRadiusDiff);
            double etaRate = (eccentricity * axisRate + coefA) * inverseRadiusDiff * 1.01222928;
            double psiRate = -eta * etaRate * inverseOneMinusEtaSq;
            double sinTwoArgOfPerigee = 2.0 * sinArgOfPerigee * cosArgOfPerigee;
            double rateCombination = axisRate * 4.0 + thirdRelativeRate - eccentricityCoefARatio - psiRate * 7.0;
            double secularTermZFactor = 4.0 * eccentricityCoefARatio + relativeRate + rateCombination;
            double sixtyEightEccentricitySq = eccentricitySq * 68.0;
            double etaRateFactor = (fifteenEtaSq + 20.0) * eccentricity + (sixtyEightEccentricitySq + 6.0) * eta;
            double eccentricityPoly = 68.0 * etaSq + 17.0;
            double coefAFactor = eccentricity * eccentricityPoly + eta * 5.0 * fourPlusEtaSq;
            double j2EtaPolyRate = (etaSq * 18.0 + 72.0) * eta;
            double sinSqEtaPolyRate = (etaSq * 10.0 + 30.0) * eta;
            double j3EtaPolyRate = 11.25 * etaSq + 5.0;
            double scaledInverseRate = axisRate - psiRate * 2.0;
            double scaledInverseOverPRate = (eccentricityCoefA / oneMinusEccentricitySq + thirdRelativeRate) * 2.0
                    + scaledInverseRate;
            double scaledInverseOverPChange = scaledInverseOverP * scaledInverseOverPRate;
            double j2EtaPolyChange = etaRate * j2EtaPolyRate;
            double sinSqEtaPolyChange = etaRate * sinSqEtaPolyRate;
            double j3EtaPolyChange = etaRate * j3EtaPolyRate;
            double scaledInverseChange = scaledInverse * scaledInverseRate;
            double sinSqTermRate = (scaledInverseOverP * sinSqEtaPolyChange +
                    scaledInverseOverPChange * sinSqEtaPoly) * sinSqInclinationTerm;
            double j3TermRate = (scaledInverse * j3EtaPolyChange + scaledInverseChange * j3EtaPoly) *
                    j3InclinationTerm;
            double argOfPerigeeTermRate = j3Term * cosArgOfPerigee - 2.0 * sinSqTerm * sinTwoArgOfPerigee;
            double dragBracketRate = secularTermU * argOfPerigeeTermRate + (j3TermRate * sinArgOfPerigee
                    + (sinSqTermRate * cosTwoArgOfPerigee + ((scaledInverseOverP * j2EtaPolyChange
                    + scaledInverseOverPChange * j2EtaPoly) * j2InclinationTerm
                    + (coefAFactor * coefA + etaRateFactor * etaRate))));
            // The first rate of Z combines the rate of the bracket, times dragRate, with Z scaled
            // by secularTermZFactor.
            double secularTermZRate = dragRate * dragBracketRate + secularTermZFactor * secularTermZ;
            double thirtyEccentricityEta = eccentricityEta * 30.0;
            double scaledEtaRate = scaledInverseOverP * etaRate;
            double coefARate = rateCombination * coefA - ((j3CoefTerm * cosArgOfPerigee
                    - sinSqCoefTerm * 2.0 * sinTwoArgOfPerigee) * secularTermU
                    + (((4.0 * etaSq + 13.5) * (scaledInverse * etaRate * eta) + j3CoefPoly * scaledInverseChange)
                    * j3InclinationTerm * sinArgOfPerigee + (((37.5 * etaSq + 5.0) * scaledEtaRate
                    + sinSqCoefPoly * scaledInverseOverPChange) * sinSqInclinationTerm * cosTwoArgOfPerigee
                    + (((67.5 * etaSq + 30.0) * scaledEtaRate + j2CoefPoly * scaledInverseOverPChange)
                    * j2InclinationTerm + (((14.0 * etaSq + 31.0) * eccentricityEta + fifteenEtaSqPlusFive) * coefA
                    + ((21.0 * etaSq + 15.5) * eccentricitySq + (etaSq * 3.0 + 4.0 + thirtyEccentricityEta))
                    * etaRate))))) * dragCoefficient;
            double coefASq = coefA * coefA;
            // The squared relative rate is subtracted, so this is the change of Z over the mean
            // motion, taken relative to the rate already included.
            double relativeRateChange = secularTermZRate / originalMeanMotion - relativeRate * relativeRate;
            double eccentricityCoefARate = eccentricity * coefARate;
            double coefASecondTerm = eccentricityCoefARate + coefASq;
            double axisSecondRate = (coefASecondTerm * 2.0 + (0.6666666666666666 * oneMinusEccentricitySq
                    * relativeRateChange - 4.0 * thirdRelativeRate * eccentricity * coefA))
                    * (semiMajorAxis * inverseRadiusDiff) + (axisRate - thirdRelativeRate) * (2.0 * axisRate);
            // Second rates follow the same chain as the first: axisSecondRate feeds etaSecondRate,
            // which feeds psiSecondRate. psiSecondRate divides by etaSq, so a zero eta gives an
            // infinite or NaN value.
            double etaSecondRate = axisSecondRate * eta
                    + (2.0 * coefA * axisRate + coefARate) * inverseRadiusDiff * 1.01222928;
            double axisSecondRateDiff = axisSecondRate - axisRate * axisRate;
            double psiSecondRate = -psiRate * psiRate / etaSq - eta * etaSecondRate * inverseOneMinusEtaSq
                    - psiRate * psiRate;
            double etaRateSq = etaRate * etaRate;
            double scaledInverseSecondRate = axisSecondRateDiff - psiSecondRate * 2.0;
            double scaledInverseOverPSecondRate = ((onePlusEccentricitySq * coefASq / oneMinusEccentricitySq
                    + eccentricityCoefARate) * 2.0 / oneMinusEccentricitySq
                    + (0.6666666666666666 * relativeRateChange + scaledInverseSecondRate)) * scaledInverseOverP
                    + scaledInverseOverPRate * scaledInverseOverPChange;
            double thirtyEtaSq = etaSq * 30.0;
            double twiceScaledInverseOverPChange = scaledInverseOverPChange * 2.0;
            double secularTermZSecondRate = ((j3TermRate * 2.0 * cosArgOfPerigee
                    - sinSqTermRate * 4.0 * sinTwoArgOfPerigee
                    - (sinSqTerm * 4.0 * cosTwoArgOfPerigee + j3TermSinArg) * secularTermU
                    + (eccentricity * 4.0 * coefA / oneMinusEccentricitySq + thirdRelativeRate * 7.0)
                    * argOfPerigeeTermRate) * secularTermU
                    + (((eta * 22.5 * etaRateSq + etaSecondRate * j3EtaPolyRate) * scaledInverse
                    + (j3EtaPolyChange * 2.0 * scaledInverseChange + (scaledInverse * scaledInverseSecondRate +
                    scaledInverseRate * scaledInverseChange) * j3EtaPoly)) * j3InclinationTerm * sinArgOfPerigee
                    + ((((thirtyEtaSq + 30.0) * etaRateSq + sinSqEtaPolyRate * etaSecondRate) * scaledInverseOverP
                    + (twiceScaledInverseOverPChange * sinSqEtaPolyChange + scaledInverseOverPSecondRate * sinSqEtaPoly))
                    * sinSqInclinationTerm * cosTwoArgOfPerigee
                    + ((((etaSq * 54.0 + 72.0) * etaRateSq + j2EtaPolyRate * etaSecondRate) * scaledInverseOverP
                    + (j2EtaPolyChange * twiceScaledInverseOverPChange + j2EtaPoly * scaledInverseOverPSecondRate))
                    * j2InclinationTerm + (coefASq * eccentricityPoly
                    + ((eccentricityEta * 272.0 + (thirtyEtaSq + 40.0)) * (etaRate * coefA)
                    + ((thirtyEccentricityEta + 6.0 + sixtyEightEccentricitySq) * etaRateSq
                    + (coefAFactor * coefARate + (etaRateFactor * etaSecondRate
                    + secularTermZFactor * dragBracketRate))))))))) * dragRate
                    + (secularTermZFactor * secularTermZRate + (axisSecondRateDiff * 4.0
                    + (coefASecondTerm * 3.0 / onePlusEccentricitySq + relativeRateChange * 1.3333333333333333
                    - eccentricityCoefARatio * 6.0 * eccentricityCoefARatio) - psiSecondRate * 7.0) * secularTermZ);
            // Since 1E18 is the square of 1E09, the discriminant equals 1E18 * (Z'^2 - Z * Z'').
            // The common factor cancels in the ratio for coefB.
            double scaledZRate = 1E09 * secularTermZRate;
            double discriminant = StrictMath.pow(scaledZRate, 2.0) - 1E18 * secularTermZ * secularTermZSecondRate;
            coefB = (StrictMath.pow(scaledZRate, 2.0) + discriminant) / discriminant;
            // Each coefficient needs earlier ones, so the order is fixed. C needs B, D needs B and
            // C, E needs A and C, F needs E, and G needs B and C. A zero discriminant or a coefB
            // of 2 gives Infinity or NaN rather than an exception.
            coefC = -secularTermZSecondRate / ((coefB - 2.0) * secularTermZRate);
            coefD = secularTermZ / (coefB * coefC);
            coefE = 1.0 - coefARate / (coefA * coefC);
            coefF = coefA / (coefE * coefC);
            coefG = 1.0 / ((coefB + 1.0) * coefC);
        } else {
            orbitType = 1;
            // Only coefA is kept. For example, e = 0.001 and relativeRate = 1e-6 give 0.999 *
            // -6.667e-7, about -6.66e-7.
            coefA = (1.0 - eccentricity) * (relativeRate * -0.6666666666666666);
            coefD = 0.0;
            coefB = 0.0;
            coefC = 0.0;
            coefE = 0.0;
            coefF = 0.0;
            coefG = 0.0;
        }
    }

    /** Returns the concatenation of line1 and line2, parsed to this instance. */
    @Override public String toString() {
        // Because line2 is everything after line1, this returns exactly the string given to the
        // constructor.
        return this.line1 + this.line2;
    }

    @Override public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // The instanceof check also accepts subclasses. Only the two lines are compared, since
        // every other field is derived from them.
        if (obj instanceof TwoLineElements) {
            TwoLineElements other = (TwoLineElements) obj;

            return (this.line1.equals(other.line1) && this.line2.equals(other.line2));
        }

        return false;
    }

    @Override public int hashCode() {
        // Like equals, the hash uses only the two lines, so equal instances always hash alike.
        return (this.line1.hashCode() + 2577619) * 31 + this.line2.hashCode();
    }
}
