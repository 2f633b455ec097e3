/*
 * Click handler that closes the menu activity it was built with.
 */
package com.aldetro.drasticdemo;

import android.content.Context;
import android.view.View;

/**
 * Exit: ends the menu; onDestroy saves the settings.
 */
class FinishClickListener implements View.OnClickListener {
    final DraSticActivity activity;
    final Context context;

    FinishClickListener(DraSticActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // finish returns at once; Android tears the activity down later.
        activity.finish();
    }
}
