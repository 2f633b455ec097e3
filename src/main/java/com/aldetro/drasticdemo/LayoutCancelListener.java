/*
 * Cancel listener for the layout dialog; it calls enable on the radial menu of the GL view held by
 * its task.
 */
package com.aldetro.drasticdemo;

import android.content.DialogInterface;

class LayoutCancelListener implements DialogInterface.OnCancelListener {
	final LayoutDialogTask layoutTask;

	LayoutCancelListener(LayoutDialogTask task) {
		this.layoutTask = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		layoutTask.glView.menuController.enable();
	}
}
