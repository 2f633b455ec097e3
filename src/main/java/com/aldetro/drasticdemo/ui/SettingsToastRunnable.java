/*
 * A Runnable that shows msg as a long toast on the Settings' application context, for whatever
 * thread or handler runs it.
 */
package com.aldetro.drasticdemo.ui;

import android.widget.Toast;

class SettingsToastRunnable implements Runnable {
	final Settings settings;
	final String msg;

	SettingsToastRunnable(Settings settings, String msg) {
		this.settings = settings;
		this.msg = msg;
	}
	
	@Override
	public void run() {
		Toast.makeText(settings.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
}
