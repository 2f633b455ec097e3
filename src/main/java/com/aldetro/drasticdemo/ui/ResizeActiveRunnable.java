package com.aldetro.drasticdemo.ui;

/**
 * Resizes the active element by the current trigger speed on the UI thread.
 */
class ResizeActiveRunnable implements Runnable {
	final TvPollLoop loop;
	
	ResizeActiveRunnable(TvPollLoop loop) {
		this.loop = loop;
	}
	
	@Override
	public void run() {
		// The speed is read when this runs, not when it is posted.
		loop.tv.resizeActive(loop.tv.triggerSpeed);
	}
}
