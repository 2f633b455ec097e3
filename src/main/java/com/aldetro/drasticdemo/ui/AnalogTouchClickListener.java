/*
 * Applies a choice from the analog-touch dialog to the shared EmulatorSettings and copies the
 * chosen item's text into the set_selection_analogtouch label on the Settings screen.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

class AnalogTouchClickListener implements DialogInterface.OnClickListener {
	final Settings s;
	final String items[];

	AnalogTouchClickListener(Settings s, String items[]) {
		this.s = s;
		this.items = items;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Rows 1 to 3 store analogStickMode as the row minus one and turn analogTouch on, so row 2
		// gives mode 1; items must have an entry at each handled index.
		switch (which)
		{
			case 1:
				EmulatorSettings.analogStickMode = 0;
				((TextView)s.findViewById(R.id.set_selection_analogtouch)).setText(items[which]);
				EmulatorSettings.analogTouch = true;
				break;
			case 2:
				EmulatorSettings.analogStickMode = 1;
				((TextView)s.findViewById(R.id.set_selection_analogtouch)).setText(items[which]);
				EmulatorSettings.analogTouch = true;
				break;
			case 3:
				EmulatorSettings.analogStickMode = 2;
				((TextView)s.findViewById(R.id.set_selection_analogtouch)).setText(items[which]);
				EmulatorSettings.analogTouch = true;
				break;
			// Row 0 turns analog touch off and stores mode -1; any row outside 0 to 3 changes
			// nothing.
			case 0:
				EmulatorSettings.analogStickMode = -1;
				((TextView)s.findViewById(R.id.set_selection_analogtouch)).setText(items[which]);
				EmulatorSettings.analogTouch = false;
				break;
			default:
				break;
		}
	}

}
