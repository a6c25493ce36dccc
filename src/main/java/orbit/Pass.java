/*
 * Builds one pass of a satellite over a ground observer, starting from a time when it is above the
 * horizon. It scans forward toward endMillis and then backward toward startMillis. Each step fits
 * parabolas through three samples of elevation sine and of horizonAngle. Their zero crossings,
 * crossings of minElevation and the peak become SatellitePass events keyed by an integer code.
 * addEvent keeps at most one event per code, so a later detection replaces an earlier one. The
 * find methods then choose events with fallbacks.
 */
package orbit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import astronomy.EarthRotation;

public class Pass extends TimedEvent {
   /**
    * Neither format sets a time zone, so both use the JVM default.
    */
   public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
   public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
   public final Satellite satellite;
   public final GroundStation observer;
   public final double minElevation;
   public final SatellitePass startEvent;
   public final SatellitePass riseEvent;
   public final SatellitePass aboveMinElevationEvent;
   public final SatellitePass brightenEvent;
   public final SatellitePass peakEvent;
   public final SatellitePass fadeEvent;
   public final SatellitePass setEvent;
   public final SatellitePass endEvent;
   public final SatellitePass belowHorizonEvent;
   /**
    * Sorted by SatellitePass's natural order and exposed as an unmodifiable view.
    */
   public final List<SatellitePass> events;
   /**
    * The least brightness over all events. It is never Float.MAX_VALUE because the peak event is
    * always in the list.
    */
   public final float brightestMagnitude;

   /**
    * Requires startMillis ≤ timestampMillis ≤ endMillis, else IllegalArgumentException, and a
    * positive elevation sine at timestampMillis, else RuntimeException. The codes map to fields: 1
    * riseEvent, 2 belowHorizonEvent, 11 aboveMinElevationEvent, 12 setEvent, 13 brightenEvent, 14
    * fadeEvent, 15 peakEvent, 16 endEvent, 17 startEvent.
    */
   public Pass(GroundStation observer, Satellite satellite, long timestampMillis, long startMillis, long endMillis, double minElevation) {
      // The base timestamp is 0; getTimestampMillis reports the peak time instead.
      super(0L, 9);
      this.observer = observer;
      this.satellite = satellite;
      this.minElevation = minElevation;
      if(startMillis <= endMillis && timestampMillis >= startMillis && timestampMillis <= endMillis) {
         Sgp8Orbit orbit = satellite.orbit;
         double originalElevation = observer.sinElevation(timestampMillis, orbit.propagate(timestampMillis, false)[0]);
         if(originalElevation <= 0.0D) {
            throw new RuntimeException("Satellite must be above horizon at initial time");
         } else {
            ArrayList<SatellitePass> events = new ArrayList<>();
            double period = orbit.getPeriodDays();
            // the time step grows with the perigee altitude
            long stepMillis = 15000L;
            // For a period under 0.1 days the 15 s step is kept without computing the altitude.
            if(!(period < 0.1D)) {
               // meanMotion is in revolutions per day: times 2π/86400 it gives rad/s, and
               // Kepler's third law with μ = 398600.5 km³/s² gives the semi-major axis in km.
               // Example: 15.5 rev/day gives about 6794 km. With eccentricity 0.001 that is a
               // perigee near 409 km, so the step stays 15 s.
               double v = orbit.elements.meanMotion * 6.283185307179586D / 86400.0D;
               double a = Math.pow(398600.5D / (v * v), 0.3333333333333333D);
               double altitudeKm = (1.0D - orbit.elements.eccentricity) * a - 6378.14D;
               // Above 30000 km the step is 1000 s, above 5000 km 200 s, and above 500 km 30 s.
               if(altitudeKm > 30000.0D) {
                  stepMillis = 1000000L;
               } else if(altitudeKm > 5000.0D) {
                  stepMillis = 200000L;
               } else if(altitudeKm > 500.0D) {
                  stepMillis = 30000L;
               }
            }

            long halfStepMillis = stepMillis / 2L;
            // The Sun direction is sampled once and reused for every step of both scans.
            Vector3 sunPosition = Sun.getSunPosition(timestampMillis);
            double originalHorizonAngle = orbit.getHorizonAngle(timestampMillis);
            QuadraticRoots roots = new QuadraticRoots();
            long t = timestampMillis;
            // maximumElevation and t track the highest elevation sine found and its time.
            // lastElevation is the sample at the start of the current step.
            double maximumElevation = originalElevation;
            double lastElevation = maximumElevation;
            long t2 = timestampMillis + stepMillis;
            long tSatellite = timestampMillis + halfStepMillis;
            double lastHorizonAngle = originalHorizonAngle;
            SatellitePass belowHorizonEvent = null;
            SatellitePass aboveMinElevationEvent = null;
            SatellitePass brightenEvent = null;
            SatellitePass fadeEvent = null;
            SatellitePass setEvent = null;
            boolean done = false;
            // These are declared outside the loop so the backward scan can reuse halfStep,
            // lowerLimit and the peak found going forward. The forward loop always runs at least
            // once, so they are set.
            double halfStep;
            double lowerLimit;
            double peakElevation;

            // scan forward until the satellite sets or the end of the window is reached
            while(true) {
               // Each step samples the start (lastElevation), middle (tSatellite) and end (t2) of
               // a stepMillis window. Values are elevation sines, and root offsets are measured from
               // the middle sample.
               Vector3 satellitePosition = orbit.getPosition(tSatellite);
               double midElevation = this.elevationAt(tSatellite, satellitePosition);
               if(midElevation > maximumElevation) {
                  t = tSatellite;
                  maximumElevation = midElevation;
               }

               double curHorizonAngle = this.horizonAngle(satellitePosition, sunPosition);
               Vector3 satellitePosition2 = orbit.getPosition(t2);
               double endElevation = this.elevationAt(t2, satellitePosition2);
               // If the end sample is a new maximum, t2 keeps its own time. Otherwise t2 is
               // overwritten with t, so a later t = t2 keeps the best time found so far.
               if(endElevation > maximumElevation) {
                  maximumElevation = endElevation;
               } else {
                  t2 = t;
               }

               double nextHorizonAngle = this.horizonAngle(satellitePosition2, sunPosition);
               halfStep = halfStepMillis;
               QuadraticRoots.solve(roots, lastElevation, midElevation, endElevation, halfStep);
               double root = roots.root1;
               // One root with a positive start means the fit drops through zero within the step,
               // so the satellite sets below the horizon. This step finishes and then the scan
               // stops.
               if(roots.roots == 1 && lastElevation > 0.0D) {
                  belowHorizonEvent = this.addEvent(events, 2, (long)root + tSatellite);
                  done = true;
               }

               double vertexOffset = roots.extremumX;
               lowerLimit = -stepMillis * 0.6D;
               // refine the peak at the vertex of the fitted parabola
               if(vertexOffset >= lowerLimit && vertexOffset < stepMillis * 0.6D && roots.extremumY > 0.0D) {
                  // The vertex must lie within 0.6 step of the middle sample and above the
                  // horizon; for a 30 s step that is ±18 s. The elevation there is computed from a
                  // fresh propagation, and it is kept only if it beats the samples.
                  t = (long)vertexOffset + tSatellite;
                  peakElevation = Math.sin(Math.asin(observer.sinElevation(t, orbit.propagate(t, false)[0])));
                  if(!(peakElevation > maximumElevation)) {
                     peakElevation = maximumElevation;
                     t = t2;
                  }
               } else {
                  peakElevation = maximumElevation;
                  t = t2;
               }

               // Same fit shifted by sin(minElevation). One root from below gives code 11 and one from
               // above gives code 12. Two roots with a non-negative vertex mean the threshold is
               // crossed up and back down within the step, giving both.
               QuadraticRoots.solve(roots, lastElevation - Math.sin(minElevation), midElevation - Math.sin(minElevation), endElevation - Math.sin(minElevation), halfStep);
               root = roots.root1;
               double secondRoot = roots.root2;
               int rootCount = roots.roots;
               if(rootCount != 1) {
                  if(rootCount == 2 && roots.extremumY >= 0.0D) {
                     aboveMinElevationEvent = this.addEvent(events, 11, (long)root + tSatellite);
                     setEvent = this.addEvent(events, 12, (long)secondRoot + tSatellite);
                  }
               } else if(lastElevation - Math.sin(minElevation) < 0.0D) {
                  aboveMinElevationEvent = this.addEvent(events, 11, (long)root + tSatellite);
               } else {
                  setEvent = this.addEvent(events, 12, (long)root + tSatellite);
               }

               // A single zero of horizonAngle rising from negative gives code 13; otherwise it
               // gives code 14.
               QuadraticRoots.solve(roots, lastHorizonAngle, curHorizonAngle, nextHorizonAngle, halfStep);
               root = roots.root1;
               if(roots.roots == 1) {
                  if(lastHorizonAngle < 0.0D) {
                     brightenEvent = this.addEvent(events, 13, (long)root + tSatellite);
                  } else {
                     fadeEvent = this.addEvent(events, 14, (long)root + tSatellite);
                  }
               }

               // Advances one step, and t2 is reset to the new end sample.
               tSatellite += stepMillis;
               t2 = tSatellite + halfStepMillis;
               // Stops once the next middle sample would be at or past endMillis, or after a set
               // below the horizon.
               if(tSatellite >= endMillis || done) {
                  break;
               }

               // The end sample becomes the next step's start, and the refined peak becomes the
               // running maximum.
               lastElevation = endElevation;
               maximumElevation = peakElevation;
               lastHorizonAngle = nextHorizonAngle;
            }

            // When no horizon set was found, the pass is cut at endMillis with code 16. Otherwise
            // endEvent stays null.
            if(belowHorizonEvent != null) {
               this.endEvent = null;
            } else {
               this.endEvent = this.addEvent(events, 16, endMillis);
            }

            // The backward scan mirrors the forward one: samples at -stepMillis, -halfStepMillis and the
            // current boundary are fitted in time order, so offsets are again from the middle
            // sample. It continues from the peak found going forward.
            long tBefore = timestampMillis - stepMillis;
            long tSatelliteBefore = timestampMillis - halfStepMillis;
            SatellitePass riseEvent = null;
            boolean started = false;

            // scan backward until the satellite rises or the start of the window is reached
            while(true) {
               Vector3 satellitePosition = orbit.getPosition(tSatelliteBefore);
               double midElevation = this.elevationAt(tSatelliteBefore, satellitePosition);
               if(midElevation > peakElevation) {
                  t = tSatelliteBefore;
                  peakElevation = midElevation;
               }

               double curHorizonAngle = this.horizonAngle(satellitePosition, sunPosition);
               Vector3 satellitePosition2 = orbit.getPosition(tBefore);
               double elevationBefore = this.elevationAt(tBefore, satellitePosition2);
               if(elevationBefore > peakElevation) {
                  peakElevation = elevationBefore;
               } else {
                  tBefore = t;
               }

               double previousHorizonAngle = this.horizonAngle(satellitePosition2, sunPosition);
               // originalElevation is the later boundary sample: the initial elevation on the
               // first step, then the previous step's earliest sample after the update at the
               // loop's end.
               QuadraticRoots.solve(roots, elevationBefore, midElevation, originalElevation, halfStep);
               double vertexOffset = roots.extremumX;
               double vertexValue = roots.extremumY;
               double root = roots.root1;
               // One root with a negative earliest sample means the satellite rose within this
               // step, which gives code 1 and stops the scan.
               if(roots.roots == 1 && elevationBefore < 0.0D) {
                  riseEvent = this.addEvent(events, 1, (long)root + tSatelliteBefore);
                  started = true;
               }

               // Uses the same ±0.6 step window as the forward scan, through the lowerLimit set
               // there.
               if(vertexOffset >= lowerLimit && vertexOffset < stepMillis * 0.6D && vertexValue > 0.0D) {
                  t = (long)vertexOffset + tSatelliteBefore;
                  double vertexElevation = Math.sin(Math.asin(observer.sinElevation(t, orbit.propagate(t, false)[0])));
                  if(vertexElevation > peakElevation) {
                     peakElevation = vertexElevation;
                  } else {
                     t = tBefore;
                  }
               } else {
                  t = tBefore;
               }

               QuadraticRoots.solve(roots, elevationBefore - Math.sin(minElevation), midElevation - Math.sin(minElevation), originalElevation - Math.sin(minElevation), halfStep);
               vertexValue = roots.extremumY;
               root = roots.root1;
               double secondRoot = roots.root2;
               int rootCount = roots.roots;
               if(rootCount != 1) {
                  if(rootCount == 2 && vertexValue >= 0.0D) {
                     aboveMinElevationEvent = this.addEvent(events, 11, (long)root + tSatelliteBefore);
                     setEvent = this.addEvent(events, 12, (long)secondRoot + tSatelliteBefore);
                  }
               } else if(elevationBefore - Math.sin(minElevation) < 0.0D) {
                  aboveMinElevationEvent = this.addEvent(events, 11, (long)root + tSatelliteBefore);
               } else {
                  setEvent = this.addEvent(events, 12, (long)root + tSatelliteBefore);
               }

               QuadraticRoots.solve(roots, previousHorizonAngle, curHorizonAngle, originalHorizonAngle, halfStep);
               root = roots.root1;
               if(roots.roots == 1) {
                  // Going backward, a negative earliest horizon angle means the angle rises
                  // through zero toward later time, so this is again code 13.
                  if(previousHorizonAngle < 0.0D) {
                     brightenEvent = this.addEvent(events, 13, (long)root + tSatelliteBefore);
                  } else {
                     fadeEvent = this.addEvent(events, 14, (long)root + tSatelliteBefore);
                  }
               }

               tSatelliteBefore -= stepMillis;
               tBefore = tSatelliteBefore - halfStepMillis;
               // Stops once the middle sample reaches startMillis or after a rise.
               if(tSatelliteBefore <= startMillis || started) {
                  break;
               }

               // The earliest samples become the later boundary for the next, earlier step.
               originalHorizonAngle = previousHorizonAngle;
               originalElevation = elevationBefore;
            }

            // Without a rise, the pass starts at startMillis with code 17.
            if(riseEvent != null) {
               this.startEvent = null;
            } else {
               this.startEvent = this.addEvent(events, 17, startMillis);
            }

            // t is the best time found over both scans. Code 15 is added only here, so this event
            // is never replaced.
            SatellitePass peakEvent = this.addEvent(events, 15, t);
            Collections.sort(events);
            float brightestMagnitude = Float.MAX_VALUE;

            for(SatellitePass event : events) {
               brightestMagnitude = Math.min(brightestMagnitude, event.brightness);
            }

            this.brightestMagnitude = brightestMagnitude;
            // The view wraps a list the constructor keeps no other reference to, so its contents
            // do not change later.
            this.events = Collections.unmodifiableList(events);
            this.riseEvent = riseEvent;
            this.aboveMinElevationEvent = aboveMinElevationEvent;
            this.brightenEvent = brightenEvent;
            this.peakEvent = peakEvent;
            this.fadeEvent = fadeEvent;
            this.setEvent = setEvent;
            this.belowHorizonEvent = belowHorizonEvent;
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   @Override
   public long getTimestampMillis() {
      // The peak event is set by every constructor that returns.
      return this.peakEvent.timestampMillis;
   }

   /**
    * Removes the first event with the same code before appending, so each code occurs at most
    * once. The list stays unsorted until the constructor sorts it.
    */
   public final SatellitePass addEvent(List<SatellitePass> events, int code, long timestampMillis) {
      for(int i = 0; i < events.size(); ++i) {
         SatellitePass e = events.get(i);
         if(e.code == code) {
            events.remove(e);
            break;
         }
      }

      SatellitePass event = new SatellitePass(code, timestampMillis, this.observer, this.satellite);
      events.add(event);
      return event;
   }

   /**
    * Prefers the code 12 event. Otherwise it returns the window-end event when its elevation meets
    * minElevation, else null.
    */
   public final SatellitePass findSetEvent() {
      if(this.setEvent != null) {
         return this.setEvent;
      } else {
         return this.endEvent != null && this.endEvent.elevation >= this.minElevation?this.endEvent:null;
      }
   }

   public final SatellitePass findBestEvent() {
      if(this.peakEvent != null) {
         return this.peakEvent;
      } else {
         SatellitePass best = null;
         if(this.startEvent != null && this.startEvent.elevation >= this.minElevation) {
            best = this.startEvent;
         }

         if(this.endEvent != null && this.endEvent.elevation >= this.minElevation && (best == null || this.endEvent.elevation > best.elevation)) {
            best = this.endEvent;
         }

         return best;
      }
   }

   /**
    * Prefers the code 11 event. Otherwise it returns the window-start event when its elevation
    * meets minElevation, else null.
    */
   public final SatellitePass findRiseEvent() {
      if(this.aboveMinElevationEvent != null) {
         return this.aboveMinElevationEvent;
      } else {
         return this.startEvent != null && this.startEvent.elevation >= this.minElevation?this.startEvent:null;
      }
   }

   /**
    * Returns the sine of elevation. The inertial position is rotated by minus the sidereal angle
    * into Earth-fixed axes, and the unit vector from observer to satellite is dotted with the up
    * vector. Example: overhead gives 1, the horizon 0, and below the horizon a negative value, the
    * sign the crossing tests use.
    */
   public final double elevationAt(long timestampMillis, Vector3 satellitePositionEci) {
      double gst = EarthRotation.greenwichSiderealTime(timestampMillis);
      Vector3 satellitePositionEcef = satellitePositionEci.rotateZ(-gst);
      Vector3 deltaPositionEcef = satellitePositionEcef.subtract(this.observer.ecefPosition).normalized();
      return deltaPositionEcef.dot(this.observer.upVector);
   }

   /**
    * Positive while the angle between the Sun and the satellite is less than π − asin(6378.14 /
    * r). Example: r = 6778 km gives asin(0.941) ≈ 1.225 rad, so the sign changes at a Sun angle of
    * about 1.917 rad.
    */
   public final double horizonAngle(Vector3 satellitePositionEci, Vector3 sunPositionEci) {
      double sunAngle = sunPositionEci.angleTo(satellitePositionEci);
      double a = Math.asin(6378.14D / satellitePositionEci.magnitude());
      return Math.PI - a - sunAngle;
   }

   /**
    * Prefers a visible set event, then a fade event at or above minElevation, then a visible
    * window-end event at or above minElevation.
    */
   public final SatellitePass findVisibleEvent() {
      if(this.setEvent != null && this.setEvent.visible) {
         return this.setEvent;
      } else if(this.fadeEvent != null && this.fadeEvent.elevation >= this.minElevation) {
         return this.fadeEvent;
      } else {
         return this.endEvent != null && this.endEvent.visible && this.endEvent.elevation >= this.minElevation?this.endEvent:null;
      }
   }

   /**
    * Double.compare makes NaN equal to NaN and keeps 0.0 apart from −0.0. The fields compared are
    * the same ones hashCode mixes.
    */
   @Override
   public boolean equals(Object o) {
      if(o == this) {
         return true;
      } else if(o instanceof Pass) {
         Pass p = (Pass)o;
         return !this.satellite.equals(p.satellite) || !this.observer.equals(p.observer) || Double.compare(this.minElevation, p.minElevation) != 0 || this.peakEvent.timestampMillis != p.peakEvent.timestampMillis?false:true;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      long temp = Double.doubleToLongBits(this.minElevation);
      long peakTimeMillis = this.peakEvent.timestampMillis;
      int result = (this.satellite.hashCode() + 76885487) * 31;
      result = (this.observer.hashCode() + result) * 31 + (int)(temp ^ temp >>> 32);
      return result * 31 + (int)(peakTimeMillis >>> 32 ^ peakTimeMillis);
   }

   /**
    * Order of preference: visible peak, brighten, fade, visible window start, visible window end.
    * Each choice after the peak also needs elevation at or above minElevation.
    */
   public final SatellitePass findBrightestEvent() {
      if(this.peakEvent != null && this.peakEvent.visible) {
         return this.peakEvent;
      } else if(this.brightenEvent != null && this.brightenEvent.elevation >= this.minElevation) {
         return this.brightenEvent;
      } else if(this.fadeEvent != null && this.fadeEvent.elevation >= this.minElevation) {
         return this.fadeEvent;
      } else if(this.startEvent != null && this.startEvent.visible && this.startEvent.elevation >= this.minElevation) {
         return this.startEvent;
      } else {
         return this.endEvent != null && this.endEvent.visible && this.endEvent.elevation >= this.minElevation?this.endEvent:null;
      }
   }

   /**
    * Prefers a visible code 11 event, then a brighten event at or above minElevation, then a
    * visible window-start event at or above minElevation.
    */
   public final SatellitePass findEarlyEvent() {
      if(this.aboveMinElevationEvent != null && this.aboveMinElevationEvent.visible) {
         return this.aboveMinElevationEvent;
      } else if(this.brightenEvent != null && this.brightenEvent.elevation >= this.minElevation) {
         return this.brightenEvent;
      } else {
         return this.startEvent != null && this.startEvent.visible && this.startEvent.elevation >= this.minElevation?this.startEvent:null;
      }
   }

   @Override
   public String toString() {
      // A missing rise or set leaves time 0, which formats as the epoch instant in the default
      // zone. The set time is shown without its date.
      long riseTimeMillis = 0L;
      long setTimeMillis = 0L;
      if(this.findRiseEvent() != null) {
         riseTimeMillis = this.findRiseEvent().timestampMillis;
      }

      if(this.findSetEvent() != null) {
         setTimeMillis = this.findSetEvent().timestampMillis;
      }

      return String.format("Pass %s - %s (%s, %s)", dateTimeFormat.format(riseTimeMillis), timeFormat.format(setTimeMillis), this.satellite.name, this.observer);
   }
}
