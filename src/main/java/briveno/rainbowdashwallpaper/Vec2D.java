/*
 * Holds a mutable float pair, gives its direction as an angle in radians, and gives the Euclidean
 * distance between two points.
 */
package briveno.rainbowdashwallpaper;

// A 2D vector: a position, a velocity or a direction
public class Vec2D {

	public float x, y;

	public Vec2D() {
	}

	public Vec2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	// Direction in radians, from 0 up to (not including) 2 pi; y grows downwards on screen
	public double angle() {
		double a = Math.atan2(y, x);
		// atan2 is negative for negative y; adding 2π moves, for example, -π/2 to 3π/2.
		return a < 0 ? a + 2.0 * Math.PI : a;
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		return (float)Math.hypot(x2 - x1, y2 - y1);
	}
}
