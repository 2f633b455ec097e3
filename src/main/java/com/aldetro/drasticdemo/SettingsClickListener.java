package com.aldetro.drasticdemo;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import com.aldetro.drasticdemo.ui.Settings;

/**
 * Options: opens the settings for request 5, on whose return the menu saves them.
 */
class SettingsClickListener implements View.OnClickListener {
    final DraSticActivity activity;
    final Context context;

    SettingsClickListener(DraSticActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Request code 5 is the one the menu waits for before saving the settings, so both must
        // change together.
        activity.startActivityForResult(new Intent(context, Settings.class), 5);
    }
}
