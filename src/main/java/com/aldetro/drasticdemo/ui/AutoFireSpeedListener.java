/*
 * Handles a choice in the auto-fire speed dialog. The chosen row index is stored as
 * EmulatorSettings.autoFireSpeed, and the matching entry of names is shown in the Settings
 * auto-fire label. A null names array or an index outside it changes nothing, and the dialog is
 * left open here.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

class AutoFireSpeedListener implements DialogInterface.OnClickListener
{
    final Settings settings;
    final String[] names;

    /**
     * C'tor.
     *
     * @param settings Settings UI
     * @param names names of speeds
     */
    AutoFireSpeedListener(Settings settings, String[] names)
    {
        this.settings = settings;
        this.names = names;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (names != null && which >= 0 && which < names.length)
        {
            // The row index itself is the stored value, so names must list the speeds in setting
            // order; row 2 stores 2.
            EmulatorSettings.autoFireSpeed = which;
            ((TextView)settings.findViewById(R.id.set_selection_autofirespeed)).setText(names[which]);
        }
    }
}
