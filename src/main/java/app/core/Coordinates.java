package app.core;

import java.util.Locale;

/**
 * Latitude/longitude coordinates.
 */
public final class Coordinates {
    public final double latitude;
    public final double longitude;
    
    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Converts degrees and minutes to a decimal number.
     * @param degrees The degrees.
     * @param minutes The minutes.
     * @param bearing Bearing (NS/EW) of the value.
     * @return A decimal value.
     */
    public static double degreesMinutesToDecimal(Double degrees, Double minutes, String bearing) {
        // Null degrees or minutes count as 0; a null bearing throws NullPointerException.
        double aDegrees = degrees == null ? 0 : degrees;
        double aMinutes = minutes == null ? 0 : minutes;
        double value = aDegrees + aMinutes/60;
        // S, W or - (any case) negates, and any other bearing keeps the sign. Example: 12, 30, "S"
        // gives -12.5, but -12, 30 gives -11.5.
        if (bearing.equalsIgnoreCase("S")
                || bearing.equalsIgnoreCase("W")
                || bearing.equalsIgnoreCase("-")) {
            return -value;
        } else {
            return value;
        }
    }

    /**
     * Converts degrees, minutes, and seconds to a decimal number.
     * @param degrees The degrees.
     * @param minutes The minutes.
     * @param seconds The seconds.
     * @param bearing Bearing (NS/EW) of the value.
     * @return A decimal value.
     */
    public static double dmsToDecimal(
            Double degrees,
            Double minutes,
            Double seconds,
            String bearing) {
        double aDegrees = degrees == null ? 0 : degrees;
        double aMinutes = minutes == null ? 0 : minutes;
        double aSeconds = seconds == null ? 0 : seconds;
        // Example: 10, 15, 36, "W" gives -(10 + 0.25 + 0.01) = -10.26.
        double value = aDegrees + aMinutes/60 + aSeconds/3600;
        if (bearing.equalsIgnoreCase("S")
                || bearing.equalsIgnoreCase("W")
                || bearing.equalsIgnoreCase("-")) {
            return -value;
        } else {
            return value;
        }
    }

    /**
     * Returns 0 if the passed string is not a double.
     * @param str The string to parse.
     * @return Double.
     */
    public static double parseDoubleOrZero(final String str) {
        double value;
        try {
            // Null input also lands in the catch and gives 0; "NaN" and "Infinity" parse as
            // themselves.
            value = Double.parseDouble(str);
        } catch (Exception error) {
            value = 0;
        }
        return value;
    }

    public @Override boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Coordinates)) return false;
    
        Coordinates that = (Coordinates) obj;
    
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, matching hashCode's
        // bit-based hashing.
        return Double.compare(that.latitude, latitude) == 0 && Double.compare(that.longitude, longitude) == 0;
    }

    public @Override int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(this.latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.longitude);
        result = 31*result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal point a period under any default locale.
        return String.format(Locale.US, "Coordinates(%.03f, %.03f)", latitude, longitude);
    }
}
