package orbit;

import java.util.Locale;

/**
 * Three-dimensional vector with basic operations to support calculation of look angles.
 */
final public class Vector3 {
    public static final Vector3 ZERO = new Vector3(0, 0, 0);
    /**
     * Its components compare equal to themselves in equals, because Double.compare treats NaN as
     * equal to NaN.
     */
    public static final Vector3 NAN = new Vector3(Double.NaN, Double.NaN, Double.NaN);

    public final double x;
    public final double y;
    public final double z;

    /**
     * Constructs a vector with the given component values.
     */
    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Constructs a unit vector from {@code longitude} and {@code latitude}, both in radians.
     */
    public Vector3(double longitude, double latitude) {
        // The result always has unit length: cos^2(lat)(cos^2(lon) + sin^2(lon)) + sin^2(lat) = 1.
        double cosLatitude = Math.cos(latitude);
        this.x = Math.cos(longitude) * cosLatitude;
        this.y = Math.sin(longitude) * cosLatitude;
        this.z = Math.sin(latitude);
    }

    /**
     * @param obj another vector to compare against
     *
     * @return the angle in radians between this vector and {@code obj}, or 0 if either has zero
     *         length or the computed cosine lies outside [-1, 1].
     */
    public double angleTo(Vector3 obj) {
        double magnitudeProduct = this.magnitude() * obj.magnitude();

        // Guards against division by zero when either vector has zero length.
        if (magnitudeProduct > 0) {
            double cosCentralAngle = dot(obj) / magnitudeProduct;
            // Rounding can push the ratio slightly past plus or minus 1, where Math.acos returns
            // NaN. Such values fall through to 0.
            if (Math.abs(cosCentralAngle) <= 1) {
                return Math.acos(cosCentralAngle);
            }
        }

        return 0;
    }

    /**
     * Returns the dot product of this vector with {@code obj}.
     *
     * @param obj another vector to multiply to
     *
     * @return the dot product of this vector
     */
    public double dot(Vector3 obj) {
        return (this.x * obj.x) + (this.y * obj.y) + (this.z * obj.z);
    }

    /**
     * Returns the heading of this vector in degrees, in [0, 360), measured clockwise from the
     * y axis.
     */
    public double headingDegrees() {
        // longitude() lies in [-pi, pi], so this starts in [-90, 270]. For example, a longitude of
        // 135 degrees gives -45, which wraps to 315.
        double heading = 90 - (this.longitude() / 0.017453292519943295);
        if (heading < 0) {
            return heading + 360D;
        }

        return heading;
    }

    /**
     * Returns the latitude, in degrees, of this vector.
     */
    public double latitudeDegrees() {
        return this.latitude() / 0.017453292519943295;
    }

    /**
     * Returns the latitude, in radians, of this vector: the angle above (positive) or below
     * (negative) the x-y plane.
     */
    public double latitude() {
        // Returns NaN for a zero vector, since z / magnitude is 0 / 0.
        return Math.asin(this.z / this.magnitude());
    }

    /**
     * Returns the magnitude of this vector.
     */
    public double magnitude() {
        return Math.sqrt(this.magnitudeSquared());
    }

    /**
     * @return the square of this vector's magnitude.
     */
    public double magnitudeSquared() {
        return (this.x * this.x) + (this.y * this.y) + (this.z * this.z);
    }

    /**
     * Returns the longitude, in radians, of this vector: the angle from the x axis within the
     * x-y plane.
     */
    public double longitude() {
        return Math.atan2(this.y, this.x);
    }

    /**
     * Returns the difference of this vector and {@code obj}.
     */
    public Vector3 subtract(Vector3 obj) {
        return new Vector3(this.x - obj.x, this.y - obj.y, this.z - obj.z);
    }

    /**
     * Returns a new {@code Vector3} that is the scalar product of this vector and {@code scalar}.
     */
    public Vector3 scale(double scalar) {
        return new Vector3(this.x * scalar, this.y * scalar, this.z * scalar);
    }

    /**
     * Returns the cross product of this vector and {@code obj}.
     */
    public Vector3 cross(Vector3 obj) {
        return new Vector3(
                (this.y * obj.z) - (this.z * obj.y),
                (this.z * obj.x) - (this.x * obj.z),
                (this.x * obj.y) - (this.y * obj.x)
        );
    }

    /**
     * Returns this vector rotated counterclockwise around the z-axis by {@code radians}.
     */
    public Vector3 rotateZ(double radians) {
        double sine = Math.sin(radians);
        double cosine = Math.cos(radians);
        return new Vector3((cosine * this.x) - (sine * this.y), (cosine * this.y) + (sine * this.x), this.z);
    }

    /**
     * Returns the unit vector of this vector.
     */
    public Vector3 normalized() {
        // A zero vector yields NaN components, because 1 / 0 is infinity and 0 * infinity is NaN.
        return this.scale(1.0 / this.magnitude());
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj != null && Vector3.class == obj.getClass()) {
            Vector3 other = (Vector3) obj;
            // Double.compare, unlike ==, distinguishes 0.0 from -0.0 and matches NaN with NaN.
            // This keeps equals consistent with the doubleToLongBits-based hashCode.
            return Double.compare(other.x, this.x) == 0
                    && Double.compare(other.y, this.y) == 0
                    && Double.compare(other.z, this.z) == 0;
        }

        return false;
    }

    @Override public int hashCode() {
        long temp = Double.doubleToLongBits(this.x);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.y);
        result = (result * 31) + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.z);
        result = (result * 31) + (int) (temp ^ (temp >>> 32));

        return result;
    }

    @Override public String toString() {
        // Locale.US keeps the decimal point a period whatever the default locale is.
        return String.format(Locale.US, "Vector3(%.02f, %.02f, %.02f)", this.x, this.y, this.z);
    }
}
