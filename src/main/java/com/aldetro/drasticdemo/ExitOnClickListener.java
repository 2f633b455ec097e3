/*
 * Dialog click listener that finishes the held DraSticActivity whichever button is pressed, since
 * which is never checked.
 */
package com.aldetro.drasticdemo;

import android.content.DialogInterface;

class ExitOnClickListener implements android.content.DialogInterface.OnClickListener {
    final DraSticActivity activity;

    ExitOnClickListener(DraSticActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
