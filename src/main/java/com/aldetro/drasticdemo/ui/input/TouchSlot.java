package com.aldetro.drasticdemo.ui.input;

/**
 * One tracked pointer, with its region and start position.
 */
class TouchSlot {
	final VirtualController owner;
	public TouchRegion region;
	public boolean pressed, active;
	public int startX, startY, pointerId;
	
	TouchSlot(VirtualController owner) { this.owner = owner; }
}
