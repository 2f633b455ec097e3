package com.aldetro.drasticdemo.data;

/**
 * The bounds of the nine touch controls, plus whether A, B, X and Y show. All groups are created
 * empty so callers never see null.
 */
public class SettingsGroups
{
	public Bounds dpad;
	public Bounds buttons;
	public Bounds leftShoulder;
	public Bounds rightShoulder;
	public Bounds start;
	public Bounds select;
	public Bounds extra1;
	public Bounds extra2;
	public Bounds extra3;
	
	public boolean showA;
	public boolean showB;
	public boolean showX;
	public boolean showY;
	
	public SettingsGroups()
	{
		dpad = new Bounds();
		buttons = new Bounds();
		leftShoulder = new Bounds();
		rightShoulder = new Bounds();
		start = new Bounds();
		select = new Bounds();
		extra1 = new Bounds();
		extra2 = new Bounds();
		extra3 = new Bounds();
	}
}
