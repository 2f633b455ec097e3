/*
 * Dialog button handler that dismisses the low-memory warning; the emulator's dismiss listener
 * extends it unchanged.
 */
package com.aldetro.drasticdemo;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Low-memory warning, Close: only closes the dialog.
 */
class LowMemoryCloseListener implements DialogInterface.OnClickListener {
    final Activity activity;

    LowMemoryCloseListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing is saved, so the warning can show again.
        dialog.dismiss();
    }
}
