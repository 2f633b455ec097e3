package com.aldetro.drasticdemo.ui;

/**
 * Touch drag state for one element in Customizer.
 */
class DragState {
	public long downTime;
	public float posX;
	public float posY;
	public boolean selected;
	public float offsetX;
	public float offsetY;
	final Customizer owner;
	
	public DragState(Customizer owner, boolean selected) {
		this.owner = owner;
		this.selected = selected;
	}
}
