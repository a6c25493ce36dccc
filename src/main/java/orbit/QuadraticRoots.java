package orbit;

/**
 * Solve the quadratic equation y = Ax^2 + Bx + C.
 *
 */
public class QuadraticRoots {

    /** Number of roots found within the sampled interval: 0, 1 or 2. */
    public int roots;

    /** x offset of the extremum. */
    public double extremumX;
    /** y value at the extremum. */
    public double extremumY;
    /** First root, replaced by the second one if it lies before the sampled interval. */
    public double root1;
    /** Second root. */
    public double root2;

    /**
     * Solve the quadratic equation y = Ax^2 + Bx + C.<P>
     * Assume that the function has values y = yMinus, y = y0, y = yPlus, where x = -tabInterval, 0,
     * tabInterval, respectively. To query the roots, use the {@link #root1} and {@link #root2} data fields.
     */
    public static void solve(QuadraticRoots results, double yMinus, double y0, double yPlus, double tabInterval) {
        // Fits a parabola through the samples at x = -h, 0, h. Example: yMinus = -1, y0 = 0, yPlus
        // = 3, h = 1 gives a = 1, b = 2, c = 0, extremum (-1, -1), roots -2 and 0.
        double a = (0.5 * (yPlus + yMinus) - y0) / (tabInterval * tabInterval);
        double b = 0.5 * (yPlus - yMinus) / tabInterval;
        double c = y0;

        double xe = -b / (2 * a); // x offset of extremum (min or max)
        double ye = (a * xe + b) * xe + c; // Y offset of extremum

        // Find the discriminant b^2 - 4*a*c
        double d = b * b - 4 * a * c;

        // Count the roots lying in [-tabInterval, tabInterval]
        int roots = 0;
        double firstRoot = 0;
        double secondRoot = 0;
        if (d >= 0) {
            // Dividing by |a| keeps firstRoot <= secondRoot whatever the sign of a.
            d = Math.sqrt(d) / 2 / Math.abs(a);

            firstRoot = xe - d;
            secondRoot = xe + d;

            // In the example only 0 lies within [-1, 1], so roots is 1.
            roots = (Math.abs(firstRoot) <= tabInterval) ? 1 : 0;
            if (Math.abs(secondRoot) <= tabInterval) {
                roots++;
            }

            // When only the second root is in range, root1 takes it; the example ends with root1 =
            // root2 = 0.
            if (firstRoot < -tabInterval) {
                firstRoot = secondRoot;
            }
        }

        results.roots = roots;
        results.extremumX = xe;
        results.extremumY = ye;
        results.root1 = firstRoot;
        results.root2 = secondRoot;
    }

}
