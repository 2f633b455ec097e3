package com.aldetro.drasticdemo.data;

/**
 * Rectangle edges plus an enabled flag. Edges are not checked for order.
 */
public class Bounds
{
	public int left;
	public int top;
	public int right;
	public int bottom;
	public boolean enabled;
}
