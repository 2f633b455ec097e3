/*
 * Runnable that asks RomSelector.findRomPath for the ROM directory, stores its absolute path in
 * EmulatorSettings.basePath if that directory exists, and then finishes the scan activity.
 */
package com.aldetro.drasticdemo.ui;

import java.io.File;

import com.aldetro.drasticdemo.data.EmulatorSettings;

class RomScanFinisher implements Runnable {
    final RomScanActivity activity;

    RomScanFinisher(RomScanActivity act) {
        activity = act;
    }

    public void run() {
        try {
            String romDirPath = RomSelector.findRomPath();
            if (romDirPath != null) {
                File romDir = new File(romDirPath);
                if (romDir.exists()) {
                    EmulatorSettings.basePath = romDir.getAbsolutePath();
                }
            }
        } catch (Exception e) {
        }

        // Runs even when the lookup returns null or throws, so the scan activity is always closed.
        activity.finish();
    }
}
