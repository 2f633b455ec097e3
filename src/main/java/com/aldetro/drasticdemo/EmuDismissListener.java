package com.aldetro.drasticdemo;

import android.content.DialogInterface;

/**
 * Emulator's low-memory warning, Close: only closes the dialog.
 */
class EmuDismissListener implements DialogInterface.OnClickListener {
    final DraSticEmuActivity activity;

    EmuDismissListener(DraSticEmuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
