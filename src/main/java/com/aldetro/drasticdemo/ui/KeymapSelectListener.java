/*
 * Applies a key-map choice from the Settings dialog and then refreshes the three key-map buttons
 * and the device label. Row 0 maps to key map -1, and rows 1 to 3 map to key maps 0 to 2.
 * EmulatorSettings.selectKeyMap is called with that index before any view is touched. Enabled
 * buttons get text color 0xFFFFFFFE; disabled ones get the same color at alpha 0x55.
 */
package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

class KeymapSelectListener implements DialogInterface.OnClickListener
{
    final Settings settings;

    /**
     * C'tor.
     *
     * @param settings Settings UI
     */
    KeymapSelectListener(Settings settings)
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
        // Starting at -1 means row 0 and any unmatched row both select key map -1.
        int keymapIndex = -1;

        switch (which)
        {
            case 0:
            {
                break;
            }
            case 1:
            {
                keymapIndex = 0;
                break;
            }

            case 2:
            {
                keymapIndex = 1;
                break;
            }

            case 3:
            {
                keymapIndex = 2;
                break;
            }

        }

        // The selection is made first so the checks below see the state the new key map leaves
        // behind.
        EmulatorSettings.selectKeyMap(keymapIndex);

        // With key map -1, the extra and rename buttons are always disabled, and the label shows
        // controllerName.
        if (keymapIndex == -1)
        {
            // A loaded controller map enables the configure button and relabels it with the show
            // string; without one, the button is disabled and dimmed.
            if (EmulatorSettings.controllerMapLoaded)
            {
                ((Button)settings.findViewById(R.id.btn_inputconfig)).setEnabled(true);
                ((Button)settings.findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
                ((Button)settings.findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap_show);
            }
            else
            {
                ((Button)settings.findViewById(R.id.btn_inputconfig)).setEnabled(false);
                ((Button)settings.findViewById(R.id.btn_inputconfig)).setTextColor(0x55FFFFFE);
                ((Button)settings.findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap);
            }

            ((Button)settings.findViewById(R.id.btn_inputconfig_extra)).setEnabled(false);
            ((Button)settings.findViewById(R.id.btn_inputconfig_extra)).setTextColor(0x55FFFFFE);

            ((Button)settings.findViewById(R.id.btn_inputname)).setEnabled(false);
            ((Button)settings.findViewById(R.id.btn_inputname)).setTextColor(0x55FFFFFE);
            ((TextView)settings.findViewById(R.id.set_selection_keymapid)).setText(EmulatorSettings.controllerName);
        }
        else
        {
            ((Button)settings.findViewById(R.id.btn_inputconfig)).setEnabled(true);
            ((Button)settings.findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
            ((Button)settings.findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap);

            ((Button)settings.findViewById(R.id.btn_inputconfig_extra)).setEnabled(true);
            ((Button)settings.findViewById(R.id.btn_inputconfig_extra)).setTextColor(0xFFFFFFFE);

            // A key map with no device disables renaming and shows the null-device string;
            // otherwise the device value becomes the label text.
            if (EmulatorSettings.getKeyMapDevice(keymapIndex) == null)
            {
                ((Button)settings.findViewById(R.id.btn_inputname)).setEnabled(false);
                ((Button)settings.findViewById(R.id.btn_inputname)).setTextColor(0x55FFFFFE);
                ((TextView)settings.findViewById(R.id.set_selection_keymapid)).setText(R.string.str_set_keymapnull);
            }
            else
            {
                ((Button)settings.findViewById(R.id.btn_inputname)).setEnabled(true);
                ((Button)settings.findViewById(R.id.btn_inputname)).setTextColor(0xFFFFFFFE);
                ((TextView)settings.findViewById(R.id.set_selection_keymapid)).setText(EmulatorSettings.getKeyMapDevice(keymapIndex));
            }
        }
    }

}
