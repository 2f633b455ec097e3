/*
 * Saves the chosen rotation mode index to EmulatorSettings.rotationMode, shows its
 * set_rotation_type name, and displays the str_set_restart_req message.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

class RotationClickListener implements DialogInterface.OnClickListener {

	final Settings s;
	
	RotationClickListener(Settings s) {
		this.s = s;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String[] items = s.getResources().getStringArray(R.array.set_rotation_type);
		// The message appears only for a valid row; a tap outside the array changes nothing.
		if (items != null && which >= 0 && which < items.length) {
			EmulatorSettings.rotationMode = which;
			TextView text = (TextView)s.findViewById(R.id.set_selection_rotation);
			text.setText(items[which]);
			s.showMessage(s.getResources().getString(R.string.str_set_restart_req));
		}
	}
}
