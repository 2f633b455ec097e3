package com.aldetro.drasticdemo.ui;

import android.content.Context;
import android.widget.Toast;

import com.aldetro.drasticdemo.R;

/**
 * Shows the out-of-space error as a long toast.
 */
class NoSpaceToastRunnable implements Runnable {
	
	final GameMenu menu;
	
	NoSpaceToastRunnable(GameMenu menu) {
		this.menu = menu;
	}
	
	@Override
	public void run() {
		Context context = menu.getApplicationContext();
		String text = menu.getResources().getString(R.string.str_err_nospace);
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}
}
