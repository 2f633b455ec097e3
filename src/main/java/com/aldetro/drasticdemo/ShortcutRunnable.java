package com.aldetro.drasticdemo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * First-run note on game shortcuts. After OK the menu goes on with its launch intent: when that
 * names a game (GAMEPATH, as a shortcut does), the game is started as on every shortcut launch.
 */
class ShortcutRunnable implements Runnable, DialogInterface.OnClickListener {
    final DraSticActivity activity;
    final Context context;
    final Intent launchIntent;

    ShortcutRunnable(DraSticActivity activity, Context context, Intent intent) {
        this.activity = activity;
        this.context = context;
        this.launchIntent = intent;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be cancelled, so OK is the only way out and the launch intent is
        // always handed on.
        builder.setMessage("Tip: a game can also be started straight from a shortcut on the home screen.")
            .setCancelable(false)
            .setNeutralButton("OK", this);
        builder.create().show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The intent kept at construction is passed on unchanged; whether a game starts depends on
        // its GAMEPATH.
        activity.startShortcutGame(launchIntent);
    }
}
