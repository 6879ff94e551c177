/*
 * Checks Vec2D.angle on both axes and all four diagonals, so each quadrant lands in [0, 2π), and
 * checks distance on a 3-4-5 triangle.
 */
package briveno.rainbowdashwallpaper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Vec2DTest {

	@Test
	public void angleRunsFromZeroToTwoPiInEachQuadrant() {
		assertEquals(0.0, new Vec2D(1, 0).angle(), 1e-9);
		assertEquals(Math.PI / 4, new Vec2D(1, 1).angle(), 1e-6);
		assertEquals(Math.PI * 3 / 4, new Vec2D(-1, 1).angle(), 1e-6);
		assertEquals(Math.PI, new Vec2D(-1, 0).angle(), 1e-9);
		// atan2 gives -3π/4 here, which angle shifts up by 2π.
		assertEquals(Math.PI * 5 / 4, new Vec2D(-1, -1).angle(), 1e-6);
		assertEquals(Math.PI * 7 / 4, new Vec2D(1, -1).angle(), 1e-6);
	}

	@Test
	public void distanceIsEuclidean() {
		assertEquals(5.0f, Vec2D.distance(1, 2, 4, 6), 1e-6f);
	}
}
