/*
 * Click listener for the layout dialog. An index from 0 to 6 is applied to the renderer and saved
 * as the layout, then the dialog is dismissed and resumeEmulation closes the menu.
 */
package com.aldetro.drasticdemo;

import android.content.DialogInterface;

import com.aldetro.drasticdemo.data.EmulatorSettings;

class LayoutChoiceListener implements android.content.DialogInterface.OnClickListener {
    final LayoutDialogTask layoutTask;

    LayoutChoiceListener(LayoutDialogTask task) {
        this.layoutTask = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other index changes no layout, but the dialog is still dismissed and emulation
        // resumed.
        switch (which) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                layoutTask.glView.setScreenLayout(which);
                EmulatorSettings.saveScreenLayout(layoutTask.glView.context, which);

                break;

        }
        dialog.dismiss();
        layoutTask.glView.resumeEmulation();
    }
}
