/*
 * Stores the fast-forward speed picked in a dialog into EmulatorSettings and sets the
 * set_selection_ffwd_speed label on the Settings screen to a fixed string for that row.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

class FastForwardClickListener implements DialogInterface.OnClickListener {
	final Settings s;

	FastForwardClickListener(Settings s) {
		this.s = s;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The row index is stored unchanged as ffwdSpeed, and each row has its own label, from
		// str_set_ffwd_50 at row 0 to str_set_ffwd_unlimited at row 5.
		switch (which) {
			case 1:
				EmulatorSettings.ffwdSpeed = 1;
				((TextView)s.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_150);
				break;
			case 2:
				EmulatorSettings.ffwdSpeed = 2;
				((TextView)s.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_200);
				break;
			case 3:
				EmulatorSettings.ffwdSpeed = 3;
				((TextView)s.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_300);
				break;
			case 4:
				EmulatorSettings.ffwdSpeed = 4;
				((TextView)s.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_400);
				break;
			case 5:
				EmulatorSettings.ffwdSpeed = 5;
				((TextView)s.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_unlimited);
				break;
			case 0:
				EmulatorSettings.ffwdSpeed = 0;
				((TextView)s.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_50);
				break;
			// Rows outside 0 to 5 leave both the setting and the label as they were.
			default:
				break;
		}
	}
}
