/*
 * Holds four public rectangle edges as plain data with no behaviour.
 */
package com.aldetro.drasticdemo.ui.input;

public class TouchBounds {
	public int left, right, top, bottom;
}
