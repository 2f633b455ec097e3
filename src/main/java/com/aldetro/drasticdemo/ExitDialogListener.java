package com.aldetro.drasticdemo;

import android.content.DialogInterface;

/**
 * Low-memory warning, Close: only closes the dialog.
 */
class ExitDialogListener implements DialogInterface.OnClickListener {
    final DraSticActivity activity;

    ExitDialogListener(DraSticActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
