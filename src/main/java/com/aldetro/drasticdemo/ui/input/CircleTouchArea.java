/*
 * Tests whether a point lies in a disc by comparing squared distances, so no square root is taken.
 */
package com.aldetro.drasticdemo.ui.input;

public class CircleTouchArea extends TouchRegion {
	private int centerX, centerY, radiusSquared;
	
	public CircleTouchArea(int centerX, int centerY, int radius) {
		this.centerX = centerX;
		this.centerY = centerY;
		radiusSquared = radius * radius;
	}
	
	public boolean contains(int x, int y) {
		x -= centerX;
		y -= centerY;
		// The edge counts as inside: with centre (100,100) and radius 10, point (106,108) gives 36
		// + 64 = 100.
		return x * x + y * y <= radiusSquared;
	}
}
