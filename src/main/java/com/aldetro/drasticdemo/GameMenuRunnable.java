package com.aldetro.drasticdemo;

import android.content.Context;
import android.content.Intent;
import com.aldetro.drasticdemo.ui.GameMenu;

/**
 * Opens the game menu for request 4; the emulator's onActivityResult acts on its result.
 */
class GameMenuRunnable implements Runnable {
    final DraSticEmuActivity activity;
    final Context context;

    GameMenuRunnable(DraSticEmuActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        // Request code 4 is how the emulator's onActivityResult tells this result apart, so keep
        // both in step.
        activity.startActivityForResult(new Intent(context, GameMenu.class), 4);
    }
}
