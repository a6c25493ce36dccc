package orbit;

import android.location.Location;

import app.core.AppLog;

import astronomy.EarthRotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Observer fixed on an ellipsoidal Earth; positions are in km and angles in radians.
 */
public class GroundStation {

	public final String name;
	public final String label;

	/** Latitude, in radians */
	public final double latitudeRad;
	/** Longitude, in radians */
	public final double longitudeRad;
	/** Altitude, in meters */
	public final double altitudeMeters;

	/** Location in ECEF coordinate system */
	public final Vector3 ecefPosition;

	/** Distance from the rotational axis, in km */
	public final double xyRadius;

	/** "Up" vector (arrow pointing from base of the observer towards the zenith) */
	public final Vector3 upVector;

	/** Orientation of the local frame */
	public final Matrix3 localFrame;


	/**
	 * Create a location, specifying latitude and longitude exactly
	 */
	public GroundStation(String name, String label, double latDegrees, double lonDegrees, double altitudeMeters) {
		this.name     = name;
		this.label    = label;

		this.latitudeRad  = latDegrees * RadPerDeg;
		this.longitudeRad = lonDegrees * RadPerDeg;

		this.altitudeMeters = altitudeMeters;

		// Precompute
		final double sinLonRad = Math.sin(this.longitudeRad),
		             cosLonRad = Math.cos(this.longitudeRad),
		             sinLatRad = Math.sin(this.latitudeRad),
		             cosLatRad = Math.cos(this.latitudeRad);

		// Altitude in meters is converted to km and added to the equatorial radius. Example: 500 m
		// gives 6378.64 km.
		final double EarthRadius = altitudeMeters * 0.001 + p_kEarthRadius;
		// Distance from Earth's rotational axis to point at observer's latitude
		final double denominator = Math.sqrt(1 - 0.0066943799901413165 * sinLatRad * sinLatRad);
		// At the equator the denominator is 1, so N equals EarthRadius; N grows toward the poles.
		final double N           = EarthRadius / denominator;
		this.xyRadius = N * cosLatRad;

		// Up vector
		this.upVector = new Vector3(
				longitudeRad,
				latitudeRad
		);

		// Observation station location in reference frame.
		final double x = xyRadius * cosLonRad,
		             y = xyRadius * sinLonRad,
		             // z is North-South in ECEF.
		             z = N * sinLatRad * 0.9933056200098587;

		// 0.9933056200098587 is 1 minus the constant under the square root above. The rows of
		// localFrame are the east, north and up unit vectors, so transform yields east, north and
		// up components.
		this.ecefPosition = new Vector3(x, y, z);

		// Matrix converting displacement vector towards object into the local frame
		this.localFrame = new Matrix3(
				-sinLonRad, cosLonRad, 0,
				-sinLatRad * cosLonRad, -sinLatRad * sinLonRad, +cosLatRad,
				+cosLatRad * cosLonRad, +cosLatRad * sinLonRad, +sinLatRad
		);
	}

	/** @return Lat, in Degrees */
	public double getLatitudeDegrees() {
		return Math.toDegrees(latitudeRad);
	}

	/** @return Lon, in Degrees */
	public double getLongitudeDegrees() {
		return Math.toDegrees(longitudeRad);
	}

	private static final double RadPerDeg = Math.PI / 180;

	/** Equatorial radius of the earth, in km */
	private static final double p_kEarthRadius = 6378.14;

	@SuppressWarnings("MagicNumber")
	public static GroundStation fromLatLon(String name, String label, double latDegrees, double lonDegrees) {
		// A new Location has no altitude, so getAltitude returns 0.0 and the station sits at sea
		// level.
		final Location oldStyleLocation = new Location("passive");
		oldStyleLocation.setLatitude(latDegrees);
		oldStyleLocation.setLongitude(lonDegrees);
		AppLog.verbose(String.format(Locale.US, "GroundStation.fromLatLon %s lat %02f, lon %02f, alt %02f", name, latDegrees, lonDegrees, oldStyleLocation.getAltitude()));
		return new GroundStation(name, label, latDegrees, lonDegrees, oldStyleLocation.getAltitude());
	}

	/**
	 * Estimate the brightness of a satellite, given distance to it, and the angle between it and the sun.
	 * @param rangeKm  Distance, km
	 * @param sunAngle Angle between the sun and the satellite seen from the observer, radians
	 * @return Magnitude
	 */
	public static float estimateMagnitude(double rangeKm, double sunAngle) {
		// Magnitude = 2.5·log10(π·d² / (2θ)) with d in thousands of km. Example: 2000 km and π/2
		// give about 1.51. A sun angle of 0 gives infinity.
		final double rangeThousandsKm = rangeKm / 1000.0;
		return (float)(Math.log10(Math.PI / (sunAngle * 2.0) * (rangeThousandsKm * rangeThousandsKm)) * 2.5);
	}

	@SuppressWarnings("WeakerAccess")
	public interface PassFilter {

		boolean accept(Pass pass);
	}

	/**
	 * Find passes between this satellite and the station
	 * @param sats         List of candidate satellites
	 * @param startMillis  Start search at given time
	 * @param endMillis    End search at given time
	 * @param minPeakElevationRadians   Only consider passes with elevation this high
	 * @param maxSunElevationRadians Maximum sun elevation, for events to appear
	 * @param requireFullPass Filter to only full passes (rise/set) ; else also match partial
	 * @param maxMagnitude Filter to this magnitude or brighter
	 * @param filterCallback Called AFTER a pass passes all prior filters, if the callback returns true, the search stops
	 * @return List of passes of this satellite
	 */
	public final List<Pass> findPasses(
			Collection<Satellite> sats,
			long startMillis, long endMillis,
			double minPeakElevationRadians, double maxSunElevationRadians,
			boolean requireFullPass, float maxMagnitude,
			PassFilter filterCallback
	) {

		// The shared empty list is immutable, so callers must not add to it.
		if(sats.size() < 1) {
			return Collections.emptyList();
		}
		// A sun limit of π/2 or more turns the sun check off, since the sun can never be higher.
		final boolean applySunFilter = maxSunElevationRadians < Math.PI / 2;

		final List<Pass>         upcomingEvents = new ArrayList<>(100);

		// List of times before we need to bother re-checking the satellite, if it's waaaay below the horizon.
		final long[] nextSkyPositionCheckTimeMillis = new long[sats.size()];
		// Slots match satellites by iteration position, so sats must iterate in the same order on
		// every time step.
		Arrays.fill(nextSkyPositionCheckTimeMillis, startMillis);

		boolean      passSearchCancelled    = false;

		for(long wallClockCursor = startMillis;
			wallClockCursor < endMillis;
			wallClockCursor += 300_000
		) {
			// Skip times when the sun is too high
			if(applySunFilter && sunElevationAt(wallClockCursor) > maxSunElevationRadians)
				continue;

			// Satellites, check skip conditions for each
			int i = 0;
			for(Satellite satellite : sats) {
				final int index = i++;

				// Skip search in between checks if the satellite is far below the horizon
				if(wallClockCursor < nextSkyPositionCheckTimeMillis[index]) {
					continue;
				}

				// Check if the satellite has a pass now
				Vector3 position          = satellite.orbit.getPosition(wallClockCursor);
				// These are sines: -0.707 is about 45° below the horizon and -0.5 is 30° below.
				// Between -0.5 and 0 the satellite is checked on every 5-minute step.
				double  satelliteElevation = this.sinElevation(wallClockCursor, position);

				// Figure out when it might have a pass next
				if(satelliteElevation < -0.707) {
					nextSkyPositionCheckTimeMillis[index] = wallClockCursor + 1_200_000; // 20 min

				} else if(satelliteElevation < -0.5) {
					// Only check this satellite every 10m until it's close to the horizon
					nextSkyPositionCheckTimeMillis[index] = wallClockCursor + 600_000; // 10 min
				}

				if(satelliteElevation > 0) {

					// Any RuntimeException, including one from an empty events list, drops only
					// this candidate. The next check time is then left unchanged, so it is tried
					// again on the next step.
					try {
						// Satellite is above the horizon, look for a pass
						Pass summary = new Pass(this, satellite, wallClockCursor, startMillis, endMillis, minPeakElevationRadians);

						// Don't check again until 30 minutes after the last event of this pass
						SatellitePass lastPassEvent = summary.events.get(summary.events.size() - 1);
						nextSkyPositionCheckTimeMillis[index] = lastPassEvent.timestampMillis + 1_800_000; // 30m

						// With requireFullPass true, a pass lacking aboveMinElevationEvent or setEvent is
						// skipped; with it false, this check lets every pass through.
						boolean passFilterFailed = requireFullPass && !(summary.aboveMinElevationEvent != null && summary.setEvent != null);
						if(passFilterFailed) {
							continue;
						}

						// The negated comparison also rejects a NaN peak elevation.
						if(!(summary.peakEvent.elevation >= minPeakElevationRadians)) {
							continue;
						}

						boolean hasRise = summary.aboveMinElevationEvent != null || summary.startEvent != null;

						if(hasRise && (summary.setEvent != null || summary.endEvent != null)) {
							// Skip passes dimmer than the magnitude bound, if one has been set
							if(!Float.isNaN(maxMagnitude) && !(summary.brightestMagnitude <= maxMagnitude))
								continue;

							upcomingEvents.add(summary);

							// Once set, |= keeps the cancel flag true. The break only comes after
							// the remaining satellites at this time step have run, so they can
							// still be added.
							if(filterCallback != null)
								passSearchCancelled |= filterCallback.accept(summary);
						}

					} catch(RuntimeException e) {
						// A pass that cannot be computed is skipped
					}
				}
			}

			if(passSearchCancelled)
				break;
		}

		// Passes are collected by time step and satellite, so they are sorted by Pass's natural
		// order here.
		Collections.sort(upcomingEvents);
		return upcomingEvents;
	}

	/**
	 * Get the satellite's orientation relative to the observer.
	 * @return Vector in local frame
	 */
	public Vector3 toTopocentric(long wallClockMillis, Vector3 satPosition) {

		// Simple rotation (no precession, nutation, etc)
		Vector3 observerSatelliteDisplacement = satPosition
				.rotateZ(-EarthRotation.greenwichSiderealTime(wallClockMillis))
				.subtract(ecefPosition);

		// Rotate into topocentric coords
		return localFrame.transform(observerSatelliteDisplacement);
	}

	/**
	 * @param wallClockTimeMillis Wall clock time
	 * @return Elevation towards a satellite, in radians
	 */
	public double elevationAt(PositionProvider sat, long wallClockTimeMillis) {

		final Vector3 satPosition = sat.positionAt(wallClockTimeMillis);
		return Math.asin(sinElevation(wallClockTimeMillis, satPosition));
	}

	/**
	 * @return Sine of the elevation towards a satellite
	 */
	public double sinElevation(long wallClockTimeMillis, Vector3 satPosition) {

		// Rotating by the negative sidereal angle gives Earth-fixed coordinates before the station
		// is subtracted. The dot product of the unit direction with up is the sine of the
		// elevation.
		return satPosition
				.rotateZ(-EarthRotation.greenwichSiderealTime(wallClockTimeMillis))
				.subtract(ecefPosition)
				.normalized()
				.dot(upVector);
	}

	/**
	 * Find rise and set events of a satellite, and optionally its highest elevation, in a time range.
	 * @param startWallClockTimeMillis Start time for search period
	 * @param endWallClockTimeMillis   End time for search period
	 * @return Events, in the order they were found
	 */
	public final List<StationEvent> getVisibility(
			long startWallClockTimeMillis, long endWallClockTimeMillis, PositionProvider sat,
			double minElevationForPassEvent, boolean includePeakElevation)
	{
		// workspace is overwritten by every solve call, so its fields must be read before the next
		// one.
		final QuadraticRoots workspace = new QuadraticRoots();

		// List for return
		final ArrayList<StationEvent> items = new ArrayList<>();

		// Every sample is offset by minElevationForPassEvent, so the roots are crossings of that
		// threshold, not of the horizon.
		double elevationBefore = Math.asin(sinElevation(startWallClockTimeMillis, sat.positionAt(startWallClockTimeMillis))) - minElevationForPassEvent;

		// Middle of three samples taken 5 minutes apart
		long intervalMidWallClockTimeMillis = startWallClockTimeMillis + 300_000;

		long peakWallClockTimeMillis = startWallClockTimeMillis;
		// If no positive peak is ever found, the peak event keeps the start time and
		// -Double.MAX_VALUE.
		double peakElevationRadians = -Double.MAX_VALUE;

		while(true) {
			// Samples sit at mid-5, mid and mid+5 minutes. The window advances 10 minutes and
			// reuses elevationAfter as the next elevationBefore, so each step takes two new
			// samples.
			final double elevationMiddle = elevationAt(sat, intervalMidWallClockTimeMillis) - minElevationForPassEvent;
			final double elevationAfter = elevationAt(sat, intervalMidWallClockTimeMillis + 300_000) - minElevationForPassEvent;

			// Fit a parabola through the three samples to find the horizon crossings
			QuadraticRoots.solve(
					workspace,
					elevationBefore, elevationMiddle, elevationAfter,
					300_000.0
			);

			if(workspace.roots == 1) {
				// If the start of the range is below horizon, then this is a rise event (1)
				if(elevationBefore < 0)
					items.add(new StationEvent(
							(long)workspace.root1 + intervalMidWallClockTimeMillis,
							1, sat, minElevationForPassEvent
					));

					// else this is a set event (2)
				else
					items.add(new StationEvent(
							intervalMidWallClockTimeMillis + (long)workspace.root1,
							2, sat, minElevationForPassEvent
					));

			} else if(workspace.roots == 2) {

				// Extremum above the horizon: rise, then set
				if(workspace.extremumY > 0) {
					items.add(new StationEvent(
							intervalMidWallClockTimeMillis + (long)workspace.root1,
							1, sat, minElevationForPassEvent
					));
					items.add(new StationEvent(
							intervalMidWallClockTimeMillis + (long)workspace.root2,
							2, sat, minElevationForPassEvent
					));

				} else {
					// Else set, then rise
					items.add(new StationEvent(
							intervalMidWallClockTimeMillis + (long)workspace.root1,
							2, sat, minElevationForPassEvent
					));
					items.add(new StationEvent(
							intervalMidWallClockTimeMillis + (long)workspace.root2,
							1, sat, minElevationForPassEvent
					));
				}
			}

			// Find peak
			double peakOffsetMillis = workspace.extremumX;
			// A peak is accepted within ±6 minutes of the middle sample. Its elevation is then
			// recomputed directly rather than read off the parabola.
			if(includePeakElevation && peakOffsetMillis >= -360_000 && peakOffsetMillis < 360_000) {
				if(workspace.extremumY > 0) {
					long peakCandidateMillis = (long)peakOffsetMillis + intervalMidWallClockTimeMillis;
					double elevation         = elevationAt(sat, peakCandidateMillis);

					if(elevation > peakElevationRadians) {
						peakWallClockTimeMillis = peakCandidateMillis;
						peakElevationRadians    = elevation;
					}
				}
			}

			intervalMidWallClockTimeMillis += 600_000;
			// At least one window always runs. The last window can reach 5 minutes past
			// endWallClockTimeMillis, so events may fall after the end time.
			if(intervalMidWallClockTimeMillis >= endWallClockTimeMillis) {
				// Peak event (15)
				if(includePeakElevation) {
					items.add(new StationEvent(peakWallClockTimeMillis, 15, sat, peakElevationRadians));
				}

				return items;
			}

			elevationBefore = elevationAfter;
		}
	}

	/**
	 * @return Elevation of the sun, in radians
	 */
	public double sunElevationAt(long wallClockTimeMillis) {
		Vector3 sunPosition = Sun.getSunPosition(wallClockTimeMillis)
				.rotateZ(-EarthRotation.greenwichSiderealTime(wallClockTimeMillis));
		return Math.asin(sunPosition.dot(upVector));
	}

	@Override
	public boolean equals(Object o) {
		if(o == this)
			return true;

		if(o instanceof GroundStation) {
			GroundStation that = (GroundStation)o;
			// Only position counts; name and label are ignored. Double.compare treats NaN as equal
			// to itself and 0.0 as different from -0.0.
			return Double.compare(this.latitudeRad, that.latitudeRad) == 0 &&
			       Double.compare(this.longitudeRad, that.longitudeRad) == 0 &&
			       Double.compare(this.altitudeMeters, that.altitudeMeters) == 0;
		}

		return false;
	}

	@Override
	public int hashCode() {
		int result;
		// The same double always narrows to the same float bits, so this hash stays consistent
		// with equals.
		int latBits = Float.floatToIntBits((float)this.latitudeRad);
		result = 31 * (latBits + 1914746899) + Float.floatToIntBits((float)this.longitudeRad);
		return 31 * result + Float.floatToIntBits((float)this.altitudeMeters);
	}

	@Override
	public String toString() {
		return String.format(Locale.US,
		                     "GS(%.05f, %.05f, %.01fm)",
		                     getLatitudeDegrees(), getLongitudeDegrees(), altitudeMeters
		);
	}
}
