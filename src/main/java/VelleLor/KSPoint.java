package VelleLor;

/**
 * A point in the scaled coordinates KSViewUtil works in.
 */
public class KSPoint {
	public float x;
	public float y;

	public KSPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
