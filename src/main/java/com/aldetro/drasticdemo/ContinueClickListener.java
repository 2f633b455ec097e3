package com.aldetro.drasticdemo;

import android.app.Activity;
import android.view.View;

/**
 * Continue: relaunches the last game through the menu's request-8 path.
 */
class ContinueClickListener implements View.OnClickListener {
    final DraSticActivity activity;

    ContinueClickListener(DraSticActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Calls the result handler directly with no data, as if request 8 had returned OK.
        activity.onActivityResult(8, Activity.RESULT_OK, null);
    }
}
