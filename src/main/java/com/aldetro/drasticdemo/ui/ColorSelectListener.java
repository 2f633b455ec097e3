/*
 * Applies a firmware color picked from a dialog. The row index is stored in
 * EmulatorSettings.firmwareColor, the Settings swatch is painted with the matching
 * Settings.firmwareColors entry, and then the dialog is dismissed.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

class ColorSelectListener implements DialogInterface.OnClickListener
{
    final Settings settings;

    /**
     * C'tor.
     *
     * @param settings Settings UI
     */
    ColorSelectListener(Settings settings)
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
        // An index outside firmwareColors falls back to 0, so the first color is stored and shown
        // instead of an exception being thrown.
        if (which < 0 || which >= Settings.firmwareColors.length)
            which = 0;

        EmulatorSettings.firmwareColor = which;
        settings.findViewById(R.id.set_selection_color).setBackgroundColor(Settings.firmwareColors[which]);

        dialog.dismiss();
    }

}
