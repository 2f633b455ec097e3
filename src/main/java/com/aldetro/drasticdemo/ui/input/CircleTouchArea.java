package com.aldetro.drasticdemo.ui.input;

public class CircleTouchArea extends TouchRegion {
	private int centerX, centerY, radiusSquared;
	
	/**
	 * left and top are the centre of the circle, not a corner.
	 */
	public CircleTouchArea(int left, int top, int radius) {
		this.centerX = left;
		this.centerY = top;
		radiusSquared = radius * radius;
	}
	
	public boolean contains(int x, int y) {
		x -= centerX;
		y -= centerY;
		// Points on the circle itself count, e.g. radius 5 accepts (3, 4) since 9 + 16 = 25.
		return x * x + y * y <= radiusSquared;
	}
}
