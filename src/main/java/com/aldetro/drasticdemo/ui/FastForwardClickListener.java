package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

/**
 * Stores ffwdSpeed as the row index, 0 to 5, each with its own label; any other row is ignored and
 * changes nothing.
 */
class FastForwardClickListener implements DialogInterface.OnClickListener {
	final Settings s;

	FastForwardClickListener(Settings s) {
		this.s = s;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 1:
				EmulatorSettings.ffwdSpeed = 1;
				TextView text2 = (TextView)s.findViewById(R.id.set_selection_ffwd_speed);
				text2.setText(R.string.str_set_ffwd_150);
				break;
			case 2:
				EmulatorSettings.ffwdSpeed = 2;
				TextView text3 = (TextView)s.findViewById(R.id.set_selection_ffwd_speed);
				text3.setText(R.string.str_set_ffwd_200);
				break;
			case 3:
				EmulatorSettings.ffwdSpeed = 3;
				TextView text4 = (TextView)s.findViewById(R.id.set_selection_ffwd_speed);
				text4.setText(R.string.str_set_ffwd_300);
				break;
			case 4:
				EmulatorSettings.ffwdSpeed = 4;
				TextView text5 = (TextView)s.findViewById(R.id.set_selection_ffwd_speed);
				text5.setText(R.string.str_set_ffwd_400);
				break;
			case 5:
				EmulatorSettings.ffwdSpeed = 5;
				TextView text6 = (TextView)s.findViewById(R.id.set_selection_ffwd_speed);
				text6.setText(R.string.str_set_ffwd_unlimited);
				break;
			// Row 0 is the slowest setting and row 5 is unlimited, so the stored value orders
			// speeds from low to high.
			case 0:
				EmulatorSettings.ffwdSpeed = 0;
				TextView text = (TextView)s.findViewById(R.id.set_selection_ffwd_speed);
				text.setText(R.string.str_set_ffwd_50);
				break;
			default:
				break;
		}
	}
}
