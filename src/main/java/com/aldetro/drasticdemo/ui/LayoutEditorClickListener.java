/*
 * Opens the layout editor for the layout row picked in a dialog, choosing CustomizerTV or
 * Customizer by the owner's isTv flag.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.content.Intent;

class LayoutEditorClickListener implements DialogInterface.OnClickListener {
	final GameMenu owner;
	final GameMenu menu;
	
	LayoutEditorClickListener(GameMenu owner, GameMenu menu)
	{
		this.owner = owner;
		this.menu = menu;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		Class<?> cls = owner.isTv ? CustomizerTV.class : Customizer.class;
		Intent i = new Intent(menu, cls);
		// The row index travels as the LAYOUT extra, and request code 16 marks the result that
		// comes back.
		i.putExtra("LAYOUT", which);
		owner.startActivityForResult(i, 16);
		dialog.dismiss();
	}
}
