package orbit;

import java.util.Locale;

/**
 * Conic-parametric representation of an orbit
 * (shared between {@link ConicOrbitDerived} and {@link ConicOrbitFixed})
 */
public abstract class ConicOrbit {

	public final long   epoch;

	public final double meanMotion;

	public final double eccentricity;

	public final double inclination;

	public final double argumentOfPerigee;

	public final double longitudeOfNode;

	public final double perihelionDistance;

	public final double semiMajorAxis;

	public final double gravitationalParameter;

	/** Transform orbit into the reference coordinate system */
	public final Matrix3 orbitFrame;


	/**
	 * Values are stored as given, with no range checks. meanMotion is used as radians per second
	 * and epoch as milliseconds.
	 */
	public ConicOrbit(long epoch, double eccentricity, double inclination,
					   double argumentOfPerigee, double longitudeOfNode, double perihelionDistance,
					   double semiMajorAxis, double gravitationalParameter, double meanMotion,
					   Matrix3 orbitFrame) {
		this.epoch             = epoch;
		this.meanMotion        = meanMotion;
		this.eccentricity      = eccentricity;
		this.inclination       = inclination;
		this.argumentOfPerigee = argumentOfPerigee;
		this.longitudeOfNode   = longitudeOfNode;
		this.perihelionDistance  = perihelionDistance;
		this.semiMajorAxis     = semiMajorAxis;
		this.gravitationalParameter   = gravitationalParameter;
		this.orbitFrame        = orbitFrame;
	}

	/**
	 * Get the satellite's position and velocity at a given time.
	 * @param timeMillis Time, in milliseconds
	 * @return Position and velocity vectors of the satellite at the given time
	 */
	public Vector3[] stateVectorsAt(long timeMillis) {

		// Mean anomaly: where the satellite is supposed to be on the orbit, if orbit is perfectly regular everywhere
		// = @ mean epoch + mean motion * delta time
		// = M + MDot (delta)
		double meanAnomaly = Math.IEEEremainder(meanMotion * (timeMillis - epoch) * 0.001, 6.283185307179586);
		// IEEEremainder returns a value in [-π, π]; adding 2π moves negatives into [0, 2π).
		// Example: a raw 4.0 rad gives -2.283, which becomes 4.0 again.
		if(meanAnomaly < 0) {
			meanAnomaly += 6.283185307179586;
		}

		// 1. Eccentric anomaly doesn't have a closed form solution, so the value of M
		//    sometimes needs to be iterated.
		// 2. Choose an appropriate initial value for eccentric anomaly to speed up
		//    convergence
		double eccentricAnomaly = meanAnomaly;
		if(eccentricity >= 0.8) {
			eccentricAnomaly = Math.PI;
		}

		// solve eccentric anomaly from: E - ecc sin(E) - M = 0, thanks to Newton
		double eccentricAnomalyIteration = eccentricAnomaly - Math.sin(eccentricAnomaly) * eccentricity - meanAnomaly;
		int    eccentricAnomalySanity          = 0;
		// At most 30 Newton steps run; if the residual is still above 1e-10, the last estimate is
		// used and no error is raised. For eccentricity below 1 the divisor 1 - e·cos E stays
		// positive.
		while(Math.abs(eccentricAnomalyIteration) > 1e-10 && eccentricAnomalySanity < 30) {
			eccentricAnomaly -= eccentricAnomalyIteration / (1 - StrictMath.cos(eccentricAnomaly) * eccentricity);
			eccentricAnomalyIteration = eccentricAnomaly - Math.sin(eccentricAnomaly) * eccentricity - meanAnomaly;
			eccentricAnomalySanity++;
		}

		// Position lies in the orbital plane with perigee on +x, and z is always 0; orbitFrame is
		// not applied here. Eccentricity must be below 1, or the square root gives NaN.
		final double xPosition = semiMajorAxis * (Math.cos(eccentricAnomaly) - eccentricity);
		final double yPosition = semiMajorAxis * Math.sqrt(1 - eccentricity * eccentricity) * Math.sin(eccentricAnomaly);
		final Vector3 position    = new Vector3(xPosition, yPosition, 0);

		// Velocity: obtained by differentiating position, with respect to time
		final double velocityScale = semiMajorAxis * meanMotion / (1 - eccentricity * Math.cos(eccentricAnomaly));
		final double xVelocity = -Math.sin(eccentricAnomaly) * velocityScale;
		final double yVelocity = Math.sqrt(1 - eccentricity * eccentricity) * Math.cos(eccentricAnomaly) * velocityScale;

		final Vector3 velocity = new Vector3(xVelocity, yVelocity, 0);

		return new Vector3[] {position, velocity};
	}

	/**
	 * Each double is folded the same way Double.hashCode folds it; orbitFrame must be non-null.
	 */
	@Override
	public int hashCode() {
		long bits;
		int result = (int)(epoch ^ (epoch >>> 32));
		bits = Double.doubleToLongBits(meanMotion);
		result = 31 * result + (int)(bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(eccentricity);
		result = 31 * result + (int)(bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(inclination);
		result = 31 * result + (int)(bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(argumentOfPerigee);
		result = 31 * result + (int)(bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(longitudeOfNode);
		result = 31 * result + (int)(bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(perihelionDistance);
		result = 31 * result + (int)(bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(semiMajorAxis);
		result = 31 * result + (int)(bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(gravitationalParameter);
		result = 31 * result + (int)(bits ^ (bits >>> 32));
		return 31 * result + orbitFrame.hashCode();
	}

	@Override
	public String toString() {
		return String.format(Locale.US,
		                     "Conic(%n" +
		                     "    tm_tp=%d, m_MDot=%.2f, m_e=%.2f, m_i=%.2f, m_ArgP=%.2f%n" +
		                     "    m_Node=%.2f, m_rp=%.2f, m_a=%.2f, m_GM=%.2f%n" +
		                     "    m_OrbitToRefMatrix=%s%n" +
		                     ")",
		                     epoch, meanMotion, eccentricity, inclination, argumentOfPerigee,
		                     longitudeOfNode, perihelionDistance, semiMajorAxis, gravitationalParameter, orbitFrame
		);
	}
}
