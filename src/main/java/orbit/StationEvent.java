/*
 * TimedEvent that also carries the position provider it refers to and an elevation in radians.
 * Equality requires the exact StationEvent class and matching code, timestamp and satellite.
 * peakElevation is ignored by both equals and hashCode, so the two stay consistent.
 */
package orbit;

public class StationEvent extends TimedEvent {

	public final PositionProvider satellite;

	/** Event elevation, in radians */
	public final double peakElevation;

	public StationEvent(long timestampMillis, int code, PositionProvider satellite, double peakElevationRadians) {
		super(timestampMillis, code);

		this.satellite     = satellite;
		this.peakElevation = peakElevationRadians;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;

		// The exact class check means a subclass instance never equals a StationEvent.
		if(o == null || o.getClass() != StationEvent.class) {
			return false;
		}

		StationEvent that = (StationEvent)o;
		return code == that.code &&
		       timestampMillis == that.timestampMillis &&
		       satellite.equals(that.satellite);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + satellite.hashCode();
		return result;
	}
}
