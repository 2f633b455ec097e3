/*
 * Stores the picked microphone level as its row index in EmulatorSettings.micLevel and copies the
 * matching set_mic_level_items entry into set_selection_miclevel.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

class MicLevelClickListener implements DialogInterface.OnClickListener {

	final Settings s;
	
	MicLevelClickListener(Settings s) {
		this.s = s;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String items[] = s.getResources().getStringArray(R.array.set_mic_level_items);
		// Rows outside the string array are ignored, so the stored index always names a listed
		// entry.
		if (items != null && which >= 0 && which < items.length) {
			EmulatorSettings.micLevel = which;
			TextView text = (TextView)s.findViewById(R.id.set_selection_miclevel);
			text.setText(items[which]);
		}
	}

}
