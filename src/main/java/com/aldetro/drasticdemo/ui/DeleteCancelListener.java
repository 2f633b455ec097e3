package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;

/**
 * Dialog Delete Cancel Listener.
 */
class DeleteCancelListener implements DialogInterface.OnClickListener
{
    final RomPicker picker;

    /**
     * C'tor.
     *
     * @param picker picker into Rom View
     */
    DeleteCancelListener(RomPicker picker)
    {
        this.picker = picker;
    }

    /**
     * Closes the delete prompt and leaves the file and the list unchanged.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
