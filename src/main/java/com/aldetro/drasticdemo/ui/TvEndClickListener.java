/*
 * Acts on the CustomizerTV closing menu. Rows 0 and 1 copy the edited regions into the screen
 * layout manager and save with saveLayout false or true. Row 2 keeps the editor open.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;

class TvEndClickListener implements DialogInterface.OnClickListener {
	final TvEndDialogRunnable parent;
	
	TvEndClickListener(TvEndDialogRunnable parent) {
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		boolean leaveActivity = true;
		switch (which) {
			case 1:
				parent.tv.screenLayoutManager.copyRegions(parent.layout);
				parent.tv.screenLayoutManager.saveLayout(true, parent.tv.layoutMode);
				break;
			case 0:
				parent.tv.screenLayoutManager.copyRegions(parent.layout);
				parent.tv.screenLayoutManager.saveLayout(false, parent.tv.layoutMode);
				break;
			case 2:
				leaveActivity = false;
				break;
			default:
				break;
		}
		dialog.dismiss();
		// Every row except 2, unknown rows included, stops polling before finishing the activity.
		if (leaveActivity) {
			parent.tv.stopPolling();
			parent.tv.finish();
		}
	}
}
