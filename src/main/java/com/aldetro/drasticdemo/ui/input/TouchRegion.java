/*
 * Base for touch shapes; each subclass decides whether a point falls inside it.
 */
package com.aldetro.drasticdemo.ui.input;

public abstract class TouchRegion {
	public abstract boolean contains(int x, int y);
}
