package com.aldetro.drasticdemo;

import android.content.DialogInterface;

/**
 * When the dialog is cancelled, re-enables the radial menu so it takes input again.
 */
class GlViewCancelListener implements DialogInterface.OnCancelListener {
	final FilterDialogRunnable pauseTask;

	GlViewCancelListener(FilterDialogRunnable task) {
		this.pauseTask = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		pauseTask.glView.menuController.enable();
	}
}
