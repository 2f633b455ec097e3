/*
 * Dialog button handler, built with a GameMenu, whose click only cancels the dialog that was
 * clicked.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	
	final GameMenu menu;
	
	CancelClickListener(GameMenu menu)
	{
		this.menu = menu;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
