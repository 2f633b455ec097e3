package com.aldetro.drasticdemo.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a long toast with a given message; post it to the UI thread, since Toast must be made on a
 * looper thread.
 */
class ToastRunnable2 implements Runnable {
	final Settings s;
	final String msg;

	ToastRunnable2(Settings s, String msg) {
		this.s = s;
		this.msg = msg;
	}
	
	@Override
	public void run() {
		Context context = s.getApplicationContext();
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, msg, duration);
		toast.show();
	}
}
