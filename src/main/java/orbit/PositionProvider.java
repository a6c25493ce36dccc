package orbit;

/** Interface for classes providing a location in 3-space, over time */
public interface PositionProvider {

	/** @return Position of this object at the given time */
	Vector3 positionAt(long wallClockTimeMillis);
}
