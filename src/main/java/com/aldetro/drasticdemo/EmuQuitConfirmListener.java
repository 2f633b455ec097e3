package com.aldetro.drasticdemo;

import android.content.DialogInterface;
import com.aldetro.drasticdemo.data.EmulatorSettings;

/**
 * Emulator's low-memory warning, Don't show again: turns the warning off for good and saves that.
 */
class EmuQuitConfirmListener implements DialogInterface.OnClickListener {
    final DraSticEmuActivity activity;

    EmuQuitConfirmListener(DraSticEmuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EmulatorSettings.lowMemWarningDisabled = true;
        EmulatorSettings.saveSettings(activity.getApplicationContext());
        dialog.dismiss();
    }
}
