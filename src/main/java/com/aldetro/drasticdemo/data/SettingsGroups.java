package com.aldetro.drasticdemo.data;

/**
 * Nine bounds groups plus four flags. All groups are created empty so callers never see null.
 */
public class SettingsGroups
{
	public Bounds group0;
	public Bounds group1;
	public Bounds group2;
	public Bounds group3;
	public Bounds group4;
	public Bounds group5;
	public Bounds group6;
	public Bounds group7;
	public Bounds group8;
	
	public boolean flag1;
	public boolean flag2;
	public boolean flag3;
	public boolean flag4;
	
	public SettingsGroups()
	{
		group0 = new Bounds();
		group1 = new Bounds();
		group2 = new Bounds();
		group3 = new Bounds();
		group4 = new Bounds();
		group5 = new Bounds();
		group6 = new Bounds();
		group7 = new Bounds();
		group8 = new Bounds();
	}
}
