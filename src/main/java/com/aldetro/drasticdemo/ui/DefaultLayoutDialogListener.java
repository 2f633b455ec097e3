/*
 * Records the default screen layout chosen in a dialog. Rows 0 to 6 are stored in
 * EmulatorSettings.defaultLayout and the matching names entry is shown in the Settings label. Any
 * other row leaves both unchanged, and the dialog is dismissed in every case.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

class DefaultLayoutDialogListener implements DialogInterface.OnClickListener
{
    final Settings settings;
    final String[] names;

    /**
     * C'tor.
     *
     * @param settings Settings UI
     * @param names default layout names
     */
    DefaultLayoutDialogListener(Settings settings, String[] names)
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
        switch (which)
        {
            // Only these seven rows are accepted, so names needs at least seven entries for the
            // label lookup below.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            {
                EmulatorSettings.defaultLayout = which;
                ((TextView)settings.findViewById(R.id.set_selection_defaultlayout)).setText(names[EmulatorSettings.defaultLayout]);
                break;
            }
        }

        // Dismissal sits outside the switch, so an unmatched row still closes the dialog.
        dialog.dismiss();
    }
}
