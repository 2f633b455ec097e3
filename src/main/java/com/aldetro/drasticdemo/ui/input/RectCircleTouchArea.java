/*
 * Tests a point against the overlap of a rectangle and a disc; the point must pass both inclusive
 * tests.
 */
package com.aldetro.drasticdemo.ui.input;

public class RectCircleTouchArea extends TouchRegion {
	private int left, right, top, bottom;
	private int centerX, centerY, radiusSquared;
	
	public RectCircleTouchArea(
			int rectLeft, int rectTop, int rectRight, int rectBottom,
			int centerX, int centerY, int radius) {
		this.left = rectLeft;
		this.right = rectRight;
		this.top = rectTop;
		this.bottom = rectBottom;
		this.centerX = centerX;
		this.centerY = centerY;
		radiusSquared = radius * radius;
	}
	
	/**
	 * Take a rectangle from 0 to 100 on each axis, centre (0,0) and radius 50. Point (40,40) lies
	 * in the rectangle, but 1600 + 1600 > 2500, so it is outside.
	 */
	public boolean contains(int x, int y) {
		int cx = x - centerX;
		int cy = y - centerY;
		return x >= left && x <= right && y >= top && y <= bottom &&
				cx * cx + cy * cy <= radiusSquared;
	}
}
