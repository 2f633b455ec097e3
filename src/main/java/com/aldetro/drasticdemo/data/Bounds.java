package com.aldetro.drasticdemo.data;

/**
 * A rectangle as position and size, plus an enabled flag. Values are not checked.
 */
public class Bounds
{
	public int x;
	public int y;
	public int width;
	public int height;
	public boolean enabled;
}
