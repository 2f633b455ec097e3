package com.aldetro.drasticdemo.ui.input;

/**
 * One touch control: its region, the bits it sends and whether it shows.
 */
class TouchSlot {
	final VirtualController owner;
	public TouchRegion region;
	public boolean disabled, visible;
	public int touchBit, keyMask, pointerId;
	
	TouchSlot(VirtualController owner) { this.owner = owner; }
}
