/*
 * Button handler that only cancels its dialog, for buttons that need no further action.
 */
package com.aldetro.drasticdemo.data;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	@Override
	public void onClick(DialogInterface dialog, int id) 
	{
		dialog.cancel();	
	}
}
