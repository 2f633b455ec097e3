/*
 * Calls moveActive on the CustomizerTV with the stick values read when this runs, not when it was
 * posted.
 */
package com.aldetro.drasticdemo.ui;

class UpdatePosRunnable implements Runnable {
	final TvPollLoop loop;
	
	UpdatePosRunnable(TvPollLoop loop) {
		this.loop = loop;
	}
	
	@Override
	public void run() {
		loop.tv.moveActive(loop.tv.stickX, loop.tv.stickY);
	}
}
