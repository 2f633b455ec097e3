package com.aldetro.drasticdemo;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.IconCacheActivity;
import com.aldetro.drasticdemo.ui.RomScanActivity;

import java.io.File;

/**
 * New Game: with no ROM folder known yet ("/" is the unset default), scans for one first
 * (request 17); otherwise goes straight on to the icon cache (request 19). The menu's
 * onActivityResult chains both on to the ROM browser.
 */
class RomClickListener implements View.OnClickListener {
    final DraSticActivity activity;
    final Context context;

    RomClickListener(DraSticActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        String path = EmulatorSettings.basePath;
        // Null, the unset "/", and a path that is missing or not a directory all lead to a new
        // scan.
        if (path == null || path.equals("/") || !new File(path).isDirectory()) {
            activity.startActivityForResult(new Intent(context, RomScanActivity.class), 17);
        } else {
            Intent i = new Intent(context, IconCacheActivity.class);
            // The icon cache is given the folder under BASEPATH.
            i.putExtra("BASEPATH", path);
            activity.startActivityForResult(i, 19);
        }
    }
}
