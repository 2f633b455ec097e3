package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

/**
 * Stores the chosen extra function for slot sel and shows its label in the view with the given id.
 */
class ExtraFuncClickListener implements DialogInterface.OnClickListener {
	final Settings s;
	final int sel, id;
	
	ExtraFuncClickListener(Settings s, int sel, int id) {
		this.s = s;
		this.sel = sel;
		this.id = id;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		String items[] = s.getResources().getStringArray(R.array.set_extra_funcs);
		// Ignores a tap outside the string array so the settings array is never set to an index
		// with no label.
		if (items != null && which >= 0 && which < items.length)
		{
			EmulatorSettings.extraFuncs[sel] = which;
			TextView view = (TextView)s.findViewById(id);
			view.setText(items[which]);
		}
	}
}
