package com.aldetro.drasticdemo;

import android.app.Activity;
import android.content.DialogInterface;
import com.aldetro.drasticdemo.data.EmulatorSettings;

/**
 * Low-memory warning, Don't show again: turns the warning off for good and saves that.
 */
class LowMemoryDontShowListener implements DialogInterface.OnClickListener {
    final Activity activity;

    LowMemoryDontShowListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is set before saving so the stored settings include it. Setting it without
        // saving would keep it only in memory.
        EmulatorSettings.lowMemWarningDisabled = true;
        EmulatorSettings.saveSettings(activity.getApplicationContext());
        dialog.dismiss();
    }
}
