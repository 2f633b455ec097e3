/*
 * Runnable that shows the str_err_nospace message as a long toast.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.aldetro.drasticdemo.R;

public class NoSpaceToastRunnable implements Runnable {
	
	final Activity menu;
	
	public NoSpaceToastRunnable(Activity menu) {
		this.menu = menu;
	}
	
	@Override
	public void run() {
		// Uses the application context, so the toast does not keep a reference to the activity
		// itself.
		Context context = menu.getApplicationContext();
		String text = menu.getResources().getString(R.string.str_err_nospace);
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}
}
