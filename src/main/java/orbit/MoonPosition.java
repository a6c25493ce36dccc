/*
 * Computes the Moon's geocentric position in km from a short trigonometric series in time.
 * Fundamental angles are built as fractions of a revolution, perturbed by terms in arc seconds,
 * converted to radians and finally rotated from ecliptic into equatorial axes. The class holds no
 * state, so the shared INSTANCE serves every PositionProvider caller.
 */
package orbit;

public class MoonPosition implements PositionProvider {
   public static final MoonPosition INSTANCE = new MoonPosition();

   public static Vector3 moonPosition(long time) {
      double T = TimeUtil.julianCenturiesSinceJ2000(time);
      // Math.IEEEremainder(x, 1) leaves a fraction in [−0.5, 0.5], so the angles below lie within
      // ±π. The mean longitude stays in revolutions because it is later added to longitudeTerms /
      // 1296000, the number of arc seconds in one revolution.
      double meanLongitude = Math.IEEEremainder(1336.855225D * T + 0.606433D, 1.0D);
      double moonAnomaly = Math.IEEEremainder(1325.55241D * T + 0.374897D, 1.0D) * 6.283185307179586D;
      double sunAnomaly = Math.IEEEremainder(99.997361D * T + 0.993133D, 1.0D) * 6.283185307179586D;
      double elongation = Math.IEEEremainder(1236.853086D * T + 0.827361D, 1.0D) * 6.283185307179586D;
      double latitudeArgument = Math.IEEEremainder(T * 1342.227825D + 0.259086D, 1.0D) * 6.283185307179586D;
      double twoElongation = elongation * 2.0D;
      double anomalyMinusTwoElongation = moonAnomaly - twoElongation;
      double twoMoonAnomaly = moonAnomaly * 2.0D;
      double twoLatitudeArgument = 2.0D * latitudeArgument;
      double anomalySum = moonAnomaly + sunAnomaly;
      // longitude perturbation in arc seconds
      double longitudeTerms = Math.sin(moonAnomaly) * 22640.0D - Math.sin(anomalyMinusTwoElongation) * 4586.0D + Math.sin(twoElongation) * 2370.0D + Math.sin(twoMoonAnomaly) * 769.0D - Math.sin(sunAnomaly) * 668.0D - Math.sin(twoLatitudeArgument) * 412.0D - Math.sin(twoMoonAnomaly - twoElongation) * 212.0D - Math.sin(anomalySum - twoElongation) * 206.0D + Math.sin(moonAnomaly + twoElongation) * 192.0D - Math.sin(sunAnomaly - twoElongation) * 165.0D - Math.sin(elongation) * 125.0D - Math.sin(anomalySum) * 110.0D + Math.sin(moonAnomaly - sunAnomaly) * 148.0D - Math.sin(twoLatitudeArgument - twoElongation) * 55.0D;
      // 4.84813681109536E-6 is π/648000, the number of radians in one arc second. The perturbed
      // argument feeds the main latitude term below.
      double perturbedLatitudeArgument = (longitudeTerms + Math.sin(twoLatitudeArgument) * 412.0D + Math.sin(sunAnomaly) * 541.0D) * 4.84813681109536E-6D + latitudeArgument;
      double reducedLatitudeArgument = latitudeArgument - twoElongation;
      // latitude perturbation in arc seconds
      double latitudeTerms = Math.sin(reducedLatitudeArgument) * -526.0D + Math.sin(moonAnomaly + reducedLatitudeArgument) * 44.0D - Math.sin(-moonAnomaly + reducedLatitudeArgument) * 31.0D - Math.sin(sunAnomaly + reducedLatitudeArgument) * 23.0D + Math.sin(-sunAnomaly + reducedLatitudeArgument) * 11.0D - Math.sin(-2.0D * moonAnomaly + latitudeArgument) * 25.0D + Math.sin(-moonAnomaly + latitudeArgument) * 21.0D;
      // distance in km from the horizontal parallax
      double distance = 6378.14D / ((3422.7D + Math.cos(moonAnomaly) * 186.5398D + Math.cos(anomalyMinusTwoElongation) * 34.3117D + Math.cos(twoElongation) * 28.2333D + Math.cos(twoMoonAnomaly) * 10.1657D) * 0.99953253D * 4.84813681109536E-6D);
      // Adds the longitude perturbation, converted to revolutions, to the mean longitude and
      // reduces the sum again before scaling to radians.
      double longitude = Math.IEEEremainder(longitudeTerms / 1296000.0D + meanLongitude, 1.0D) * 6.283185307179586D;
      // The main term is 18520 arc seconds times the sine of the perturbed argument, plus the
      // smaller latitude terms.
      double latitude = (latitudeTerms + Math.sin(perturbedLatitudeArgument) * 18520.0D) * 4.84813681109536E-6D;
      double cosLatitude = Math.cos(latitude);
      // The rotation below uses 0.91748206 and 0.39777716 as the cosine and sine of a single
      // angle; their squares sum to 1.
      double sinLonCosLat = Math.sin(longitude) * cosLatitude;
      double sinLatitude = Math.sin(latitude);
      // rotate from ecliptic to equatorial coordinates
      return new Vector3(Math.cos(longitude) * cosLatitude * distance, (sinLonCosLat * 0.91748206D - sinLatitude * 0.39777716D) * distance, (sinLatitude * 0.91748206D + sinLonCosLat * 0.39777716D) * distance);
   }

   @Override
   public Vector3 positionAt(long timestampMillis) {
      // Nothing is cached, so each call evaluates the whole series.
      return moonPosition(timestampMillis);
   }
}
