package orbit;

/**
 * ConicOrbit with parameters passed in unchanged
 */
public class ConicOrbitFixed extends ConicOrbit {

	/**
	 * Forwards all ten arguments unchanged; meanMotion comes after gravitationalParameter, matching
	 * ConicOrbit's constructor order.
	 */
	public ConicOrbitFixed(
			long epoch, double eccentricity, double inclination,
			double argumentOfPerigee, double longitudeOfNode,
			double perihelionDistance, double semiMajorAxis,
			double gravitationalParameter, double meanMotion, Matrix3 orbitFrame
	) {
		super(
				epoch, eccentricity, inclination, argumentOfPerigee, longitudeOfNode,
				perihelionDistance, semiMajorAxis, gravitationalParameter, meanMotion, orbitFrame
		);
	}
}
