/*
 * Background loop for CustomizerTV that runs while threadRunning is set, posting moveActive and
 * resizeActive work to the UI thread.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Activity;

class TvPollLoop implements Runnable {
	final CustomizerTV tv;
	final Activity activity;
	
	TvPollLoop(CustomizerTV tv, Activity activity) {
		this.tv = tv;
		this.activity = activity;
	}
	
	@Override
	public void run() {
		while (tv.threadRunning) {
			try {
				if (tv.stickX != 0 || tv.stickY != 0) {
					// A held stick first counts repeatDelay down one tick per pass; after that it
					// posts a move on each pass.
					if (tv.repeatDelay > 0)
						--tv.repeatDelay;
					else
						activity.runOnUiThread(new UpdatePosRunnable(this));
				}
				
				if (tv.triggerSpeed != 0.0f) {
					activity.runOnUiThread(new ResizeActiveRunnable(this));
				}
				
				// 1000/50 is 20 ms, about 50 passes a second; an interrupt only cuts the sleep
				// short.
				Thread.sleep(1000/50);
			} catch (InterruptedException e) {
			}
		}
	}
}
