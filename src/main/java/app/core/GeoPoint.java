package app.core;

/**
 * A point given by latitude and longitude.
 */
public class GeoPoint {
    /** The latitude. */
    public double latitude;
    /** The longitude. */
    public double longitude;
}
