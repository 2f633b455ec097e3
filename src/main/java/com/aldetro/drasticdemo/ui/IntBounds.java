/*
 * Mutable integer rectangle whose width and height are stored fields, set apart from the edges.
 */
package com.aldetro.drasticdemo.ui;

public class IntBounds {
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int width;
	public int height;
}
