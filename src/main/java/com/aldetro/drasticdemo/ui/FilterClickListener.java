/*
 * Saves the chosen filter name itself, not its index, as EmulatorSettings.currentFx and shows it
 * in the set_selection_filter label.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

class FilterClickListener implements DialogInterface.OnClickListener {
	final Settings s;
	final String items[];

	FilterClickListener(Settings s, String items[]) {
		this.s = s;
		this.items = items;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A null list or an out-of-range row is ignored, so items[which] cannot throw.
		if (items != null && which >= 0 && which < items.length) {
			EmulatorSettings.currentFx = items[which];
			TextView text = (TextView)s.findViewById(R.id.set_selection_filter);
			text.setText(items[which]);
		}
	}

}
