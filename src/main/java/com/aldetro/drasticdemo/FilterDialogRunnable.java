/*
 * Shows a list dialog of the shader names from EmulatorSettings.listShaderNames on the GL view's
 * activity. Picking an item goes to FilterSelectListener and cancelling goes to
 * FilterCancelListener; both get this runnable so they can reach glView.
 */
package com.aldetro.drasticdemo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;

import com.aldetro.drasticdemo.data.EmulatorSettings;

class FilterDialogRunnable implements Runnable
{
    final DraSticGlView glView;

    FilterDialogRunnable(DraSticGlView parent) {
        glView = parent;
    }

	@SuppressLint("NewApi")
	@Override
	public void run()
	{
		String[] shaderNames = EmulatorSettings.listShaderNames();
		AlertDialog.Builder builder = new AlertDialog.Builder(glView.activity);
		builder.setTitle(R.string.str_set_filter)
			   .setOnCancelListener(new FilterCancelListener(this))
			   .setItems(shaderNames, new FilterSelectListener(this, shaderNames));
		AlertDialog alert = builder.create();
		alert.show();					
	}
}
