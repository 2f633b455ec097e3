/*
 * Runnable that shows the message as a long toast, using the application context of the activity
 * reached through the renderer's GL view. The toast is created inside run, so the thread that runs
 * it needs a Looper, such as the UI thread.
 */
package com.aldetro.drasticdemo;

import android.widget.Toast;

class ToastTask implements Runnable {
    final Renderer renderer;
    final String message;

    ToastTask(Renderer renderer, String msg) {
        this.renderer = renderer;
        this.message = msg;
    }

    @Override
    public void run() {
        Toast toast = Toast.makeText(renderer.glView.activity.getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }
}
