package com.aldetro.drasticdemo.ui;

/**
 * Changes alpha by the current trigger speed on the UI thread.
 */
class UpdateAlphaRunnable implements Runnable {
	final TvPollLoop loop;
	
	UpdateAlphaRunnable(TvPollLoop loop) {
		this.loop = loop;
	}
	
	@Override
	public void run() {
		CustomizerTV.adjustAlpha(loop.tv, loop.tv.triggerSpeed);
	}
}
