/*
 * Click handler for the filter list. It stores the picked shader name in
 * EmulatorSettings.currentFx, flags the GL view when the name changed, then closes the dialog and
 * resumes emulation.
 */
package com.aldetro.drasticdemo;

import android.content.DialogInterface;

import com.aldetro.drasticdemo.data.EmulatorSettings;

class FilterSelectListener implements DialogInterface.OnClickListener
{
    final FilterDialogRunnable owner;
    final String[] items;

    FilterSelectListener(FilterDialogRunnable parent, String[] names) {
        owner = parent;
        items = names;
    }

	@Override
	public void onClick(DialogInterface dialog, int item)
	{
		// A null array or an index outside 0..length-1 skips the update, but the dialog is still
		// dismissed and emulation still resumed.
		if ((items != null) && (item >= 0) && (item < items.length))
		{
			// Picking the filter already in use leaves shaderChanged untouched.
			if (!EmulatorSettings.currentFx.equals(items[item]))
			{
				EmulatorSettings.currentFx = items[item];
				owner.glView.shaderChanged = true;
			}										
		}
		dialog.dismiss();
        owner.glView.resumeEmulation();
	}

}
