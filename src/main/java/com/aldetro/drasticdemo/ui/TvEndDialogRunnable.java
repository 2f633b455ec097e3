/*
 * Builds and shows the CustomizerTV closing menu from set_editor_endmenu_tv, passing itself to
 * TvEndClickListener, which reads tv and layout back from it.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.ScreenRegions;

class TvEndDialogRunnable implements Runnable {
	final CustomizerTV tv;
	final Activity activity;
	final ScreenRegions layout;
	
	TvEndDialogRunnable(CustomizerTV tv, Activity activity, ScreenRegions layout) {
		this.tv = tv;
		this.activity = activity;
		this.layout = layout;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);		
		alert.setTitle(activity.getResources().getString(R.string.str_editor_tv_end_msg)).
		setItems(activity.getResources().getStringArray(R.array.set_editor_endmenu_tv), new TvEndClickListener(this));
		
		// Dialogs must be created and shown from a thread with a Looper, such as the UI thread.
		alert.create().show();
	}
}
