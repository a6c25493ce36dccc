/*
 * Computes, for one instant, how far an observer's line of sight, mirrored in a plane fixed to the
 * satellite's orbit frame, misses the Sun, and turns that miss angle and the range into a
 * magnitude. solveFlareAngles does the geometry for up to three fixed sample directions. The
 * constructor calls it through flareAngles for one direction, then adds the observer's elevation,
 * azimuth and range. Equality and hashing use only time, satellite and observer.
 */
package orbit;

import astronomy.EarthRotation;

public final class Flare extends TimedEvent {
   public interface Marker {
      boolean mark(Flare[] flares);
   }

   public SatellitePass toEvent() {
      return new SatellitePass(this.timestampMillis, this.code, this.azimuth, this.elevation, this.range, this.magnitude, true);
   }

   /**
    * Two flares are equal when time, satellite and observer match. Look angles, range and
    * magnitude are not compared, which matches the fields hashCode mixes.
    */
   @Override
   public boolean equals(Object otherObj) {
      boolean result = true;
      if(otherObj == this) {
         return true;
      } else if(otherObj instanceof Flare) {
         Flare other = (Flare)otherObj;
         return this.timestampMillis != other.timestampMillis || !this.satellite.equals(other.satellite) || !this.observer.equals(other.observer)?false:result;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      long time = this.timestampMillis;
      // Folds the 64-bit time into 32 bits the same way Long.hashCode does.
      int timeHash = (int)(time ^ time >>> 32);
      return 31 * (31 * (1015757423 + timeHash) + this.satellite.hashCode()) + this.observer.hashCode();
   }

   /**
    * The value is (3 − √5)/2 ≈ 0.382, which equals 1 − 1/φ for the golden ratio φ.
    */
   public static final double goldenFraction;

   static {
      goldenFraction = (3.0d - Math.sqrt(5.0d)) * 0.5d;
   }

   /**
    * Unit vectors given in the orbit frame built in solveFlareAngles, where x runs along velocity,
    * y along the orbit normal and z radially outward. Each has the same negative z, so each points
    * partly back toward the Earth's centre.
    */
   public static final Vector3[] sampleDirections = new Vector3[]{new Vector3(0.7660444d, 0.0d, -0.6427876d), new Vector3(-0.3830222d, 0.663413907d, -0.6427876d), new Vector3(-0.3830222d, -0.663413907d, -0.6427876d)};

   /**
    * Wraps one sample index, so result[0] is its angle and result[1] its dot product.
    */
   public static double[] flareAngles(long timestampMillis, GroundStation observer, Sgp8Orbit orbit, int sampleIndex) {
      int[] indices = new int[]{sampleIndex};
      return solveFlareAngles(timestampMillis, observer, orbit, 1, indices);
   }

   /**
    * For each of the first count entries of sampleIndices, result[i] gets the angle between the
    * mirrored line of sight and the Sun, and result[count + i] gets the dot of line of sight and
    * sample direction. The array has six slots, so count can be at most 3. A rejected sample gets
    * the 1000000.0 sentinel angle and leaves its dot slot at 0.
    */
   public static double[] solveFlareAngles(long timestampMillis, GroundStation observer, Sgp8Orbit orbit, int count, int[] sampleIndices) {
      double[] result = new double[6];
      Vector3[] stateVectors = orbit.propagate(timestampMillis, true);
      Vector3 position = stateVectors[0];
      Vector3 velocity = stateVectors[1];
      Vector3 orbitNormal = position.cross(velocity).normalized();
      Vector3 velocityUnit = velocity.normalized();
      // Rotating the observer's Earth-fixed position by the sidereal angle brings it into the
      // frame of the propagated position, so the difference points from observer to satellite.
      Vector3 lineOfSight = position.subtract(observer.ecefPosition.rotateZ(EarthRotation.greenwichSiderealTime(timestampMillis))).normalized();
      Vector3 sunPosition = Sun.getSunPosition(timestampMillis);
      Vector3 positionUnit = position.normalized();
      // Arguments run row by row, so the three unit vectors become the columns, and transform maps
      // orbit-frame components into the propagation frame.
      Matrix3 rotationMatrix = new Matrix3(velocityUnit.x, orbitNormal.x, positionUnit.x, velocityUnit.y, orbitNormal.y, positionUnit.y, velocityUnit.z, orbitNormal.z, positionUnit.z);
      for(int i = 0; i < count; i++) {
         Vector3 sampleDir = rotationMatrix.transform(sampleDirections[sampleIndices[i]]);
         // A direction facing away from the Sun cannot reflect it, so it gets the sentinel.
         if(sampleDir.dot(sunPosition) < 0.0d) {
            result[i] = 1000000.0d;
         } else {
            double dot = lineOfSight.dot(sampleDir);
            // Only a negative dot, a direction facing back toward the observer, is accepted.
            if(dot >= 0.0d) {
               result[i] = 1000000.0d;
            } else {
               Vector3 sightCrossSample = lineOfSight.cross(sampleDir);
               Vector3 perpendicular = sampleDir.cross(sightCrossSample);
               Vector3 scaledDot = sampleDir.scale(dot);
               // For a unit sampleDir this equals lineOfSight minus twice its component along
               // sampleDir: the line of sight mirrored in the plane normal to sampleDir.
               Vector3 residual = perpendicular.subtract(scaledDot);
               result[i] = residual.angleTo(sunPosition);
               result[count + i] = dot;
            }
         }
      }
      return result;
   }


   /**
    * Pairs of (angle in degrees, magnitude) with angles ascending. It is read only by the
    * constructor's interpolation.
    */
   public static final float[] angleMagnitudeTable = new float[]{0.0f, -8.3f, 0.02f, -8.3f, 0.08f, -8.2f, 0.1f, -8.2f, 0.13f, -8.2f, 0.18f, -8.1f, 0.19f, -8.1f, 0.24f, -7.5f, 0.29f, -6.4f, 0.32f, -6.1f, 0.34f, -5.9f, 0.48f, -4.8f, 0.58f, -4.2f, 0.77f, -3.3f, 0.81f, -3.2f, 0.96f, -2.6f, 1.23f, -1.8f, 1.3f, -1.6f, 1.84f, -0.5f, 2.0f, -0.2f, 2.23f, 0.1f, 2.45f, 0.5f, 3.2f, 1.3f, 3.45f, 1.7f};
   public final Satellite satellite;
   public final GroundStation observer;
   public final double elevation;
   public final double azimuth;
   public final double range;
   public final float magnitude;
   public final double threshold;

   public Flare(long timestampMillis, Satellite satellite, GroundStation observer, int sampleIndex, double threshold) {
      super(timestampMillis, 10);
      this.satellite = satellite;
      this.observer = observer;
      double[] angles = flareAngles(timestampMillis, observer, satellite.orbit, sampleIndex);
      double flareAngle = angles[0];
      double angleCos = angles[1];
      Vector3[] stateVectors = satellite.orbit.propagate(timestampMillis, false);
      Vector3 satelliteTopo = observer.toTopocentric(timestampMillis, stateVectors[0]);
      this.elevation = satelliteTopo.latitude();
      // Longitude is measured from x toward y, while azimuth is π/2 minus it, wrapped into [0,
      // 2π). Example: a longitude of π gives −π/2, which becomes 3π/2.
      double az = 1.5707963267948966d - satelliteTopo.longitude();
      if(az < 0.0d) {
         az += 6.283185307179586d;
      }

      this.azimuth = az;
      this.range = satelliteTopo.magnitude();
      Vector3 sunTopo = observer.toTopocentric(timestampMillis, Sun.getSunPosition(timestampMillis).scale(1.4959787066E8d));
      double sunAngle = satelliteTopo.angleTo(sunTopo);
      // signal is the negated dot from flareAngles, positive for an accepted sample. Example: a
      // range of 2000 km gives 0.5, and with signal 0.8 the term is −2.5·log10(0.25·0.8) ≈ 1.75.
      // For a rejected sample angles[1] is 0, so the log argument is 0 and the term is positive
      // infinity.
      double flaredSunRange = 1000.0d / this.range;
      double signal = -angleCos;
      float rangeMagnitude = (float)(-2.5d * Math.log10(flaredSunRange * flaredSunRange * signal));
      float angleDegrees = (float)Math.toDegrees(flareAngle);
      float angleMagnitude;
      // Angles at or below 0.02° take the first table magnitude. This also means the loop below
      // never matches at i = 0, so i − 2 and i − 1 stay in range.
      if(angleDegrees <= 0.02f) {
         angleMagnitude = -8.3f;
      } else {
         angleMagnitude = 3.45f;
         int i = 0;

         // linear interpolation in the (angle, magnitude) table
         while(true) {
            // i visits the even angle slots 0 to 46. If no table angle reaches angleDegrees, the
            // value set before the loop stands.
            if(i > angleMagnitudeTable.length - 2) {
               break;
            }

            int index = 0;
            float xHigh = 0.0f;
            float yHigh = 0.0f;
            float xLow = 0.0f;
            float yLow = 0.0f;
            if(angleMagnitudeTable[i] >= angleDegrees) {
               yHigh = angleMagnitudeTable[i + 1];
               yLow = angleMagnitudeTable[i - 1];
               xHigh = angleMagnitudeTable[i];
               xLow = angleMagnitudeTable[(i - 2)];
               index = 1;
            }

            if(index != 0) {
               // Example: 0.5° first matches at i = 24 (0.58), so xLow 0.48, yLow −4.8 and yHigh
               // −4.2 give −4.8 + 0.02·0.6/0.1 = −4.68.
               angleMagnitude = yLow + (angleDegrees - xLow) * (yHigh - yLow) / (xHigh - xLow);
               break;
            }

            i += 2;
         }
      }

      this.magnitude = rangeMagnitude + angleMagnitude;
      this.threshold = threshold;
   }

}
