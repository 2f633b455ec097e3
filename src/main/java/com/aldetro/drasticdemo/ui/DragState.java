/*
 * Plain mutable record tied to a Customizer, holding grab coordinates, a size, an enabled flag and
 * the time of the last release.
 */
package com.aldetro.drasticdemo.ui;

class DragState {
	public long lastReleaseTime;
	public float grabX;
	public float grabY;
	public boolean enabled;
	public float width;
	public float height;
	final Customizer owner;
	
	public DragState(Customizer owner, boolean enabled) {
		this.owner = owner;
		this.enabled = enabled;
	}
}
