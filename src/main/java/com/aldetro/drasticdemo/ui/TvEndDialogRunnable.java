package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.Layout2;

/**
 * Shows the end menu of the TV layout editor for the given layout.
 */
class TvEndDialogRunnable implements Runnable {
	final CustomizerTV tv;
	final Activity activity;
	final Layout2 layout;
	
	TvEndDialogRunnable(CustomizerTV tv, Activity activity, Layout2 layout) {
		this.tv = tv;
		this.activity = activity;
		this.layout = layout;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);		
		alert.setTitle(activity.getResources().getString(R.string.str_editor_tv_end_msg)).
		setItems(activity.getResources().getStringArray(R.array.set_editor_endmenu_tv), new TvEndClickListener(this));
		
		AlertDialog alert11 = alert.create();
		alert11.show();
	}
}
