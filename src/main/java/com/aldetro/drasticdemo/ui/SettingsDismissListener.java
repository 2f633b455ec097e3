/*
 * Dialog button handler that closes its dialog through cancel rather than dismiss, so any cancel
 * listener on the dialog runs and no setting changes.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;

class SettingsDismissListener implements DialogInterface.OnClickListener
{
    final Settings settings;

    SettingsDismissListener(Settings settings)
    {
        super();
        this.settings = settings;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
