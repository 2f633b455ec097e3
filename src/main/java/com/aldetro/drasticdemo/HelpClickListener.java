/*
 * Click handler that starts the help activity as a plain launch, so nothing comes back to the
 * menu's onActivityResult.
 */
package com.aldetro.drasticdemo;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import com.aldetro.drasticdemo.ui.Help;

/**
 * Help button: opens the help screen.
 */
class HelpClickListener implements View.OnClickListener {
    final DraSticActivity activity;
    final Context context;

    HelpClickListener(DraSticActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Explicit intent built from the stored context, not the clicked view.
        activity.startActivity(new Intent(context, Help.class));
    }
}
