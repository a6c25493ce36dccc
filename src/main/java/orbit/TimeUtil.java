package orbit;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public abstract class TimeUtil {

    /** The epoch (base) of the J2000 time scale: 2000-01-01 12:00 GMT, in milliseconds. */
    public static final long epochJ2000Millis;

    static {
        // Created with the current time. set() below overwrites only the listed fields, so the
        // milliseconds must be cleared separately or they would leak into the epoch.
        GregorianCalendar j2000Cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        j2000Cal.set(2000, Calendar.JANUARY, 1, 12, 0, 0);
        j2000Cal.set(Calendar.MILLISECOND, 0);
        epochJ2000Millis = j2000Cal.getTimeInMillis();
    }

    /**
     * Computes the number of Julian centuries (36525 days) since the J2000 epoch for the date
     * specified by {@code linearTimeMillis}.
     */
    public static double julianCenturiesSinceJ2000(long linearTimeMillis) {
        // 8.64E07 is milliseconds per day. Exactly 36525 days after the epoch gives 1.0, and times
        // before it give negative values.
        return (double) (linearTimeMillis - epochJ2000Millis) / 8.64E07 / 36525.0;
    }

}
