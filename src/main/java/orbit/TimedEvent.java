package orbit;

import java.util.Date;

/** An event, timed by WALL CLOCK TIME */
public class TimedEvent implements Comparable<TimedEvent> {

	public final long timestampMillis;
	public final int  code;

	/**
	 * @param timestampMillis Timestamp, in wall clock time (milliseconds since UNIX Epoch)
	 * @param code            Event type
	 */
	public TimedEvent(long timestampMillis, int code) {
		this.timestampMillis = timestampMillis;
		this.code            = code;
	}

	public long getTimestampMillis() {
		return this.timestampMillis;
	}

	/**
	 * Orders by timestamp only. Events at the same millisecond compare as 0 even when their codes
	 * differ, so a sorted set keeps just one of them.
	 */
	@Override
	public int compareTo(TimedEvent other) {
		long tsThis = getTimestampMillis();
		long tsThat = other.getTimestampMillis();
		return tsThis < tsThat ? -1 : (tsThis == tsThat ? 0 : 1);
	}

	@Override
	public boolean equals(Object o) {
		// The getClass check means a subclass instance never equals a plain TimedEvent.
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		TimedEvent that = (TimedEvent)o;
		return code == that.code && timestampMillis == that.timestampMillis;
	}

	@Override
	public int hashCode() {
		return code + (int)(timestampMillis ^ (timestampMillis >>> 32)) * 31;
	}

	@Override
	public String toString() {
		// No locale is passed, so the date text follows the default locale.
		return String.format("%tc, %s", new Date(timestampMillis), code);
	}
}
