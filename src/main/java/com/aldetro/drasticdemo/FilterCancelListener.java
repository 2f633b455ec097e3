/*
 * Cancel listener for the filter dialog; it calls enable on the radial menu of the GL view held by
 * its task.
 */
package com.aldetro.drasticdemo;

import android.content.DialogInterface;

class FilterCancelListener implements DialogInterface.OnCancelListener {
	final FilterDialogRunnable filterTask;

	FilterCancelListener(FilterDialogRunnable task) {
		this.filterTask = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		filterTask.glView.menuController.enable();
	}
}
