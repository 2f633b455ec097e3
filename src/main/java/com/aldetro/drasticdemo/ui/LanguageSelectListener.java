/*
 * Stores the firmware language chosen in a dialog and shows its name, taken from the
 * set_fw_languages string array, in the Settings label. An index outside that array stores 1
 * instead and shows the fixed text "English". The dialog is left open here.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

class LanguageSelectListener implements DialogInterface.OnClickListener
{
    final Settings settings;

    /**
     * C'tor.
     *
     * @param settings Settings UI
     */
    LanguageSelectListener(Settings settings)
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
        String[] languages = settings.getResources().getStringArray(R.array.set_fw_languages);

        if (languages != null && which >= 0 && which < languages.length)
        {
            EmulatorSettings.firmwareLanguage = which;
            ((TextView)settings.findViewById(R.id.set_selection_language)).setText(languages[which]);
        }
        else
        {
            // This fallback label is a literal string, not read from the array, so it does not
            // follow the app's translations.
            EmulatorSettings.firmwareLanguage = 1;
            ((TextView)settings.findViewById(R.id.set_selection_language)).setText("English");
        }
    }
}
