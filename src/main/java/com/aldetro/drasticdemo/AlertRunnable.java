package com.aldetro.drasticdemo;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows an error that must be confirmed; when asked to quit, OK also ends the menu.
 */
class AlertRunnable implements Runnable {
    final DraSticActivity activity;
    final Context context;
    final String message;
    final boolean quit;

    AlertRunnable(DraSticActivity activity, Context context, String msg, boolean quit) {
        this.activity = activity;
        this.context = context;
        this.message = msg;
        this.quit = quit;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back and outside taps cannot close it. With quit off, OK has a null listener, so it only
        // closes the dialog.
        builder.setMessage(message)
            .setCancelable(false)
            .setNeutralButton("OK", quit ? new ExitOnClickListener(activity) : null);
        builder.create().show();
    }
}
