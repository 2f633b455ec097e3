/*
 * Saves the chosen menu-button position index to EmulatorSettings.menuButtonPos and shows its name
 * from the set_menu_button_position array.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

class MenuButtonPosClickListener implements DialogInterface.OnClickListener {
	final Settings s;

	MenuButtonPosClickListener(Settings s) {
		this.s = s;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String items[] = s.getResources().getStringArray(R.array.set_menu_button_position);
		if (items != null && which >= 0 && which < items.length) {
			EmulatorSettings.menuButtonPos = which;
			TextView text = (TextView)s.findViewById(R.id.set_selection_menubtn_pos);
			text.setText(items[which]);
			// Row 4 also shows the str_set_menubtn_warn message, after the setting has already
			// been stored.
			if (which == 4)
				s.showMessage(s.getResources().getString(R.string.str_set_menubtn_warn));
		}
	}

}
