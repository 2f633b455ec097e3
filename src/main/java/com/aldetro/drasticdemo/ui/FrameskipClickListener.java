/*
 * Turns the frameskip dialog choice into EmulatorSettings.frameskipType, enables or disables the
 * sb_fs_value control to match, and relabels set_selection_fs.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

class FrameskipClickListener implements DialogInterface.OnClickListener {
	final Settings s;

	FrameskipClickListener(Settings s) {
		this.s = s;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Row numbers differ from the stored values: row 0 stores 1 and disables the control, row
		// 1 stores 2 and row 2 stores 0, both enabling it; any other row does nothing.
		switch (which) {
			case 1:
				EmulatorSettings.frameskipType = 2;
				s.findViewById(R.id.sb_fs_value).setEnabled(true);
				((TextView)s.findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_manual);
				break;
			case 0:
				EmulatorSettings.frameskipType = 1;
				s.findViewById(R.id.sb_fs_value).setEnabled(false);
				((TextView)s.findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_none);
				break;
			case 2:
				EmulatorSettings.frameskipType = 0;
				s.findViewById(R.id.sb_fs_value).setEnabled(true);
				((TextView)s.findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_auto);
				break;
			default:
				break;
		}
	}
}
