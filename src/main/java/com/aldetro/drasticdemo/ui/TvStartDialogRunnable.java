/*
 * Builds and shows the CustomizerTV start menu from the given items, passing the owner and
 * hasDefaultLayout on to TvStartClickListener.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.aldetro.drasticdemo.R;

class TvStartDialogRunnable implements Runnable {
	final CustomizerTV owner;
	final Activity activity;
	final String[] items;
	/**
	 * Read by TvStartClickListener, where row 1 reloads with the inverse of this flag.
	 */
	final boolean hasDefaultLayout;
	
	TvStartDialogRunnable(CustomizerTV owner, Activity activity, String[] items, boolean hasDefaultLayout) {
		this.owner = owner;
		this.activity = activity;
		this.items = items;
		this.hasDefaultLayout = hasDefaultLayout;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);		
		alert.setTitle(activity.getResources().getString(R.string.str_editor_tv_start_msg)).
		setItems(items, new TvStartClickListener(this));
		
		alert.create().show();
	}
	
}
