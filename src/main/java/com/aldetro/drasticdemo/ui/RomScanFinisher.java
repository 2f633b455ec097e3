package com.aldetro.drasticdemo.ui;

import java.io.File;

import com.aldetro.drasticdemo.data.EmulatorSettings;

/**
 * After a scan, stores the found ROM path if the file exists, then always finishes the activity,
 * even if the lookup throws.
 */
class RomScanFinisher implements Runnable {
    final RomScanActivity activity;

    RomScanFinisher(RomScanActivity act) {
        activity = act;
    }

    public void run() {
        try {
            String romName = RomSelector.findRomPath();
            if (romName != null) {
                File romFile = new File(romName);
                if (romFile.exists()) {
                    EmulatorSettings.basePath = romFile.getAbsolutePath();
                }
            }
        } catch (Exception e) {
        }

        activity.finish();
    }
}
