/*
 * Tests a point against an axis-aligned rectangle with all four edges inclusive. The constructor
 * takes left, top, right, bottom in that order.
 */
package com.aldetro.drasticdemo.ui.input;

public class RectTouchArea extends TouchRegion {
	private int left, right, top, bottom;
	
	public RectTouchArea(int left, int top, int right, int bottom) {
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}
	
	public boolean contains(int x, int y) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}
}
