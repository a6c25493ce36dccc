/*
 * Mutable holder of five public float values, cradleLeft through cradleRadius, with no methods of
 * its own.
 */
package app.bottomappbar;

public class BottomAppBarAnimationState extends astronomy.EarthRotation
		implements Cloneable {

	public float cradleLeft;
	public float cradleTop;
	public float cradleWidth;
	public float cradleHeight;
	public float cradleRadius;
}
