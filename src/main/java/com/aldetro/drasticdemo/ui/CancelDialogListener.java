/*
 * Dialog click listener that cancels the dialog it was attached to, whatever button id was
 * pressed.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final RomSelector selector;

    CancelDialogListener(RomSelector sel) {
        selector = sel;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
