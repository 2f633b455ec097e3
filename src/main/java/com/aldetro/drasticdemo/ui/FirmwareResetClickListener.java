/*
 * Pushes the firmware user settings to the native side, calls DraSticJNI.resetDS, then closes the
 * GameMenu with result code 4103.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;

import com.aldetro.drasticdemo.DraSticJNI;
import com.aldetro.drasticdemo.data.EmulatorSettings;

class FirmwareResetClickListener implements DialogInterface.OnClickListener {
	final GameMenu menu;
	
	FirmwareResetClickListener(GameMenu menu)
	{
		this.menu = menu;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Packs four byte fields into one int, low byte first: language 1, color 2, month 3 and
		// day 4 give 0x04030201.
		int extra = EmulatorSettings.firmwareLanguage & 0xFF;
		extra |= (EmulatorSettings.firmwareColor & 0xFF) << 8;
		extra |= (EmulatorSettings.firmwareBdayMonth & 0xFF) << 16;
		extra |= (EmulatorSettings.firmwareBdayDay & 0xFF) << 24;
		DraSticJNI.setFirmwareUserdata(EmulatorSettings.firmwareNick, extra);
		DraSticJNI.resetDS();
		
		menu.setResult(4103, menu.getIntent());
		menu.finish();
		dialog.cancel();
	}
}
