package orbit;

/**
 * An artificial satellite.
 *
 */
public class Satellite  {

    /** The catalog number of the object. */
    public final int catalogNumber;

    /** The common name. */
    public final String name;

    /** The orbit from the two-line elements. */
    public final Sgp8Orbit orbit;

    /** Apparent magnitude at average observation conditions,
     * or NaN if not known. */
    public final float magnitude;

    /** Activity flag of the satellite. */
    public final boolean active;

    /**
     * Create new satellite from TLE.
     * @param catalogNumber catalog number
     * @param name common name
     * @param twoLineElements TLE data lines
     * @param magnitude intrinsic magnitude or <code>Float.NaN</code> if unknown
     * @param active activity flag
     */
    public Satellite(int catalogNumber, String name, String twoLineElements, float magnitude, boolean active) {
        // The TLE is parsed before any field is set, so if parsing throws no satellite is created.
        Sgp8Orbit orbit = new Sgp8Orbit(twoLineElements);
        this.catalogNumber = catalogNumber;
        this.name = name;
        this.magnitude = magnitude;
        this.orbit = orbit;
        this.active = active;
    }

    /**
     * Check for equality based on catalog number only.
     * @param o another satellite
     * @return <code>true</code> if both are the same number
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof Satellite) {
            Satellite other = (Satellite) o;
            // Only the catalog number counts: satellites with different names, elements or
            // magnitudes are still equal.
            return catalogNumber == other.catalogNumber;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which uses only catalogNumber.
        return catalogNumber + 285882949;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Satellite(").append(catalogNumber).append(",")
                .append(name).append(",");
        TwoLineElements elements = orbit.elements;
        // The two element lines are joined with no separator between them.
        return builder.append(elements.line1 + elements.line2).append(",").append(magnitude).append(")").toString();
    }

}
