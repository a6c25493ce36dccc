package app.core;

/**
 * A point projected onto a view, in pixels.
 */
public class GeoPoint {
    /** The horizontal coordinate. */
    public double x;
    /** The vertical coordinate. */
    public double y;
}
