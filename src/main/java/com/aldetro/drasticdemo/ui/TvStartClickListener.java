package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;

 /**
  * Row 0 or an unknown row resets the layout; row 1 reloads using the inverse of
  * hasDefaultLayout; row 2 always reloads with true.
  */
 class TvStartClickListener implements DialogInterface.OnClickListener {
	final TvStartDialogRunnable parent;
	
	TvStartClickListener(TvStartDialogRunnable parent) {
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which) {
			case 1:
				parent.owner.reloadLayout(!parent.hasDefaultLayout);
				break;
			case 2:
				parent.owner.reloadLayout(true);
				break;
			case 0:
			default:
				parent.owner.resetLayout();
				break;
		}
		dialog.dismiss();
	}
}
