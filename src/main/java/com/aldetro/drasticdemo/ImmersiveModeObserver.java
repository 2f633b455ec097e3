package com.aldetro.drasticdemo;

import android.database.ContentObserver;
import android.os.Handler;
import android.view.View;

/**
 * Watches the system settings and re-applies immersive mode to the GL view after each change,
 * since such changes can bring the system bars back.
 */
class ImmersiveModeObserver extends ContentObserver {
    final DraSticEmuActivity activity;

    ImmersiveModeObserver(DraSticEmuActivity activity, Handler handler) {
        // Change callbacks arrive through this handler.
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        // IMMERSIVE_STICKY works only together with a hide flag. Bars that are swiped in then hide
        // again by themselves.
        activity.glView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
