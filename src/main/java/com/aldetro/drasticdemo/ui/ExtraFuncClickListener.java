package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

/**
 * Stores the chosen extra function for the given slot and shows its label in the given view.
 */
class ExtraFuncClickListener implements DialogInterface.OnClickListener {
	final Settings s;
	final int slot, labelViewId;
	
	ExtraFuncClickListener(Settings s, int slot, int labelViewId) {
		this.s = s;
		this.slot = slot;
		this.labelViewId = labelViewId;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		String items[] = s.getResources().getStringArray(R.array.set_extra_funcs);
		// Ignores a tap outside the string array so the settings array is never set to an index
		// with no label.
		if (items != null && which >= 0 && which < items.length)
		{
			EmulatorSettings.extraFuncs[slot] = which;
			TextView view = (TextView)s.findViewById(labelViewId);
			view.setText(items[which]);
		}
	}
}
