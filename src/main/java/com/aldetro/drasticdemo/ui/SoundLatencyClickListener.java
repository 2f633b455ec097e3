/*
 * Passes the chosen sound latency level to Settings.setSoundLatency and labels
 * set_selection_soundlatency with the matching str_set_sl_* string.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;

class SoundLatencyClickListener implements DialogInterface.OnClickListener {

	final Settings s;
	
	SoundLatencyClickListener(Settings s) {
		this.s = s;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				s.setSoundLatency(0);
				((TextView)s.findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_low);
				break;
			case 1:
				s.setSoundLatency(1);
				((TextView)s.findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_med);
				break;
			case 3:
				s.setSoundLatency(3);
				((TextView)s.findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_vhi);
				break;
			// Row 2 and any unexpected row fall back to level 2 with the str_set_sl_hi label, so
			// every click sets some latency.
			default:
				s.setSoundLatency(2);
				((TextView)s.findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_hi);
				break;
		}
	}

}
