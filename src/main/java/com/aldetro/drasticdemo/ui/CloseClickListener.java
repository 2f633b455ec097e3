/*
 * Closes the clicked dialog by cancelling it, so any cancel listener set on that dialog also runs.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;

class CloseClickListener implements DialogInterface.OnClickListener 
{
	final GameMenu menu;
	
	CloseClickListener(GameMenu menu)
	{
		this.menu = menu;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
